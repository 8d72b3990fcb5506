package it.dornetro.ibs.classes.task;

import java.util.concurrent.Callable;

public interface CollableExtends<T, V> extends Callable<V> {

	// operazioni da eseguire prima di call(), il risultato va a onStart
	public T start() throws Exception;
	
	@Override
	public V call() throws Exception;

}
