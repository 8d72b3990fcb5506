package it.dornetro.ibs.classes.task;

public interface CallBack<T, V> {

		// chiamato prima dell'esecuzione del task, riceve il risultato di start()
		// si puo' utilizzare per avviare un wedget rotellina, o qualcosa
		public void onStart(T result);

		// quando il thread e' terminato con successo, utilizzo il metodo per
		// riportare i dati in interfaccia
		public void onSucces(V value);

		// quando il thread incappa in un'eccezione per fare eventuali operazioni
		// di recovery
		public void onError(Exception exception);
}
