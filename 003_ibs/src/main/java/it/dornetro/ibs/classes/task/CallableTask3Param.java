package it.dornetro.ibs.classes.task;

/**
 * == Che cosa fa' == Gestisce un thread di esecuzione, quando viene chiamato
 * il thread e' possibile accedere a delle callback per seguirne l'avvio, il
 * successo e gli errori.
 * 
 * tramite l'interfaccia facade <CollableExtends>
 * 
 * == Come si utilizza == CallableTask3Param<T, V, K> task = new
 * CallableTask3Param<T, V, K> (new CollableExtends<T, V>() { .
 * 
 * public T start() throws Exception { .......
 * 
 * } .
 * 
 * public V call() throws Exception { .......
 * 
 * } }, new CallBack3Param<T, V, K>() { .
 * 
 * public void onStart(T result) { ........ } .
 * 
 * public void onSucces(V value) { ......... } .
 * 
 * public void onError(Exception exception) { ......... } });
 * 
 * 
 * == Note == La versione <T, V, K> permette di avere un Generics in piu' per
 * l'onProgress.
 * 
 * 
 * @see CollableExtends
 * @see CallableTask
 * @see CallBack3Param<T, V, K>
 * 
 */

public class CallableTask3Param<T, V, K> implements CollableExtends<T, V>
{

	private CollableExtends<T, V> callable;
	private CallBack3Param<T, V, K> callback;

	public CallableTask3Param(CollableExtends<T, V> callable, CallBack3Param<T, V, K> callback)
	{
		this.callable = callable;
		this.callback = callback;
	}

	/**
	 * Same flow as CallableTask but without printing the trace: exceptions from start, either
	 * callback or call reach onError and null is returned. A failed start still leads to
	 * onStart(null) and call.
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
			callback.onError(e);
		}
		return null;
	}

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

	/**
	 * Only way to reach onProgress, since call never invokes it.
	 */
	public CallBack3Param<T, V, K> getCallBack()
	{
		return callback;
	}

}
