package it.dornetro.ibs.classes.task;

/**
 * 
 * Gestisce un thread di esecuzione, quando viene chiamato il thread e'
 * possibile accedere a delle callback per seguirne l'avvio, il successo e
 * gli errori.
 * 
 * Ecco un esempio di utilizzo:
 * 
 * CallableTask<T, V> task = new CallableTask<T, V>(new CollableExtends<T, V>() {
 * 
 * public T start() throws Exception { return builder.showDialog(); }
 * 
 * public V call() throws Exception { return builder.getDatabase(); } }, new
 * CallBack<T, V>() { .
 * 
 * public void onStart(T result) { ........ } public void onSucces(V value) {
 * ......... }
 * 
 * public void onError(Exception exception) { ......... } });
 * 
 * @see CollableExtends
 */

public class CallableTask<T, V> implements CollableExtends<T, V>
{

	private CollableExtends<T, V> callable;
	private CallBack<T, V> callback;

	public CallableTask(CollableExtends<T, V> callable, CallBack<T, V> callback)
	{
		this.callable = callable;
		this.callback = callback;
	}

	/**
	 * Never throws: a failure in start, onStart, call or onSucces goes to onError and null is
	 * returned. If start fails, onError fires and the task still continues with onStart(null).
	 */
	@Override
	public V call() throws Exception
	{
		try {
			T res = start();
			callback.onStart(res);
			V result = callable.call();
			callback.onSucces(result);
			return result;
		} catch (Exception e)
		{
			e.printStackTrace();
			callback.onError(e);
		}
		return null;
	}

	/**
	 * Errors here reach onError and yield null instead of propagating.
	 */
	@Override
	public T start() throws Exception
	{
		try {
			return callable.start();
		} catch (Exception e)
		{
			callback.onError(e);
		}
		return null;
	}

}
