package it.dornetro.ibs.classes.task;

/**
 * 
 * Tramite questa interfaccia definisco i metodi per gestire un thread di
 * esecuzione di un task. Il terzo Generics serve per il parametro di
 * onProgress.
 * 
 * Questa interfaccia mi obbliga a poter riprendere sui metodi onStart <T> e
 * onSucces <V>. Metodo onProgress mi consente di comunicare il progresso
 * dell'operazione.
 * 
 * onError mi permette di gestire gli errori.
 * 
 * 
 * @see CallableTask3Param
 * @see CallableTask
 */
public interface CallBack3Param<T, V, K> {

	// chiamato prima dell'esecuzione del task, riceve il risultato di start()
	// si puo' utilizzare per avviare un wedget rotellina, o qualcosa
	public void onStart(T result);

	// quando il thread e' terminato con successo, utilizzo il metodo per
	// riportare i dati in interfaccia
	public void onSucces(V value);

	// quando il thread incappa in un'eccezione per fare eventuali operazioni
	// di recovery
	public void onError(Exception exception);

	// nel thread posso riportare l'avanzamento con questo metodo
	public void onProgress(K in);
}
