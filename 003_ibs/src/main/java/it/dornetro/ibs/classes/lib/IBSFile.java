package it.dornetro.ibs.classes.lib;

import it.dornetro.ibs.library.Latin1Reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/******************************************************************************************
 * 
 * Classe per la gestione dei file.
 * 
 ******************************************************************************************/
public class IBSFile {

    /**
     * Copia file
     * 
     * @param filesrc string
     * @param filedest string
     */
    public static void copiaFile(String filesrc, String filedest) throws IOException {
        copiaFile(new File(filesrc), new File(filedest));
    }

    /**
     * Copia file
     * 
     * @param filesrc file
     * @param filedest file
     */
    public static void copiaFile(File filesrc, File filedest) throws IOException {

        FileChannel in = null, out = null;

        // Rimuove file di destinazione se esiste
        filedest.delete();
        // Crea cartella di destinazione se non esiste
        new File(filedest.getParent()).mkdirs();
        // Stream sorgente
        in = new FileInputStream(filesrc).getChannel();
        // Stream destinazione
        out = new FileOutputStream(filedest).getChannel();
        in.transferTo(0, in.size(), out);
        in.close();
        out.close();

    }

    /**
     * Function file_get_contents
     * 
     * @param filename string
     * @return byte array
     */
    public static byte[] file_get_contents(String filename) throws IOException {
        return file_get_contents(filename, "UTF8");
    }

    /**
     * Function file_get_contents
     * 
     * @param filename string
     * @param enc string
     * @return byte array
     */
    public static byte[] file_get_contents(String filename, String enc) throws IOException {
        File fileDir = new File(filename);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), enc));

        char[] buffer = new char[4096];
        int n;
        String cont = "";
        while ((n = in.read(buffer)) != -1) {
            cont += new String(buffer, 0, n);
        }
        in.close();

        // The content is decoded and re-encoded with enc. Input not valid in enc comes back with
        // replacement characters instead of the original bytes.
        return cont.getBytes(enc);
    }

    /**
     * Function file_put_contents
     * 
     * @param filename string
     * @param cont byte array
     * @param append boolean
     */
    public static void file_put_contents(String filename, byte[] cont, boolean append) throws IOException {
        // Scrivo file
        FileOutputStream ou = new FileOutputStream(filename, append);
        // With append false, an existing file is truncated first.
        ou.write(cont);
        ou.close();
    }

    /**
     * Suddivide un file in più file come da parametri.
     * 
     * @param filename string
     * @param dim integer
     * @param dir string
     * @return string[]
     */
    public static String[] FileSplit(String filename, int dim, String dir) throws IOException {

        return FileSplit(filename, dim, dir, "_SEZ", ".sez");

    }    


    /**
     * Recupero valore di n byte a partire dall'offset 0
     *
     * @param file
     * @param lenBuffer
     * @return
     */
    public static String readValueFromFile(String file,int lenBuffer) throws IOException {
        return readValueFromFile(file,0,lenBuffer);
    }
    /**
     * Recupero valore di n byte a partire da un offset X
     *
     * @param file
     * @param seek
     * @param lenBuffer
     * @return
     */
    public static String readValueFromFile(String file,int seek,int lenBuffer) throws IOException {
        // Mode "rw" creates the file if it does not exist. A short read or any other failure
        // prints the stack trace and returns an empty string. The bytes are decoded with the
        // platform default charset.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try{
            byte[] buffValore = new byte[lenBuffer];
            raf.seek(seek);
            int nByteRead = 0;
            nByteRead = raf.read(buffValore);
            if(nByteRead < buffValore.length)
                throw new Exception("Dati non letti correttamente[01]");
            return new String(buffValore);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            raf.close();
        }
        return "";
    }



    /**
     * Suddivide un file in più file come da parametri.
     * 
     * @param filename string
     * @param dim integer
     * @param dir string
     * @param suff string
     * @param ext string
     * @return string[]
     */
    public static String[] FileSplit(String filename, int dim, String dir, String suff, String ext) throws IOException {

        int n = 0; // Numero file
        String filesez = "";
        // With an empty dir the parts go beside the source and keep its path. Otherwise dir is
        // prepended with no separator added, so it must end with one. The file name must contain a
        // dot, or substring throws.
        if (!dir.equals(null) && dir.equals("")) {
            // Là dove c'è un punto dal basso (solo uno)
            int pos = filename.lastIndexOf(".");
            filesez = filename.substring(0, pos);
        } else {
            // Estraggo nome file senza path
            String namefile = new File(filename).getName();
            // Là dove c'è un punto dal basso (solo uno)
            int pos = namefile.lastIndexOf(".");
            filesez = dir + namefile.substring(0, pos);
        }

        // Crea un oggetto File sul file di input
        File f = new File(filename);
        // il file di output ottenuto dalla suddivisione di quello
        // di input
        String[] files = new String[0];
        // La dimesione del file di input
        long length = f.length();

        //
        // Controlli
        //
        // Se la dimensione del file di input è maggiore della dimesione
        // dei file finali
        if (length > dim) {
            FileInputStream reader = new FileInputStream(filename);
            // Example: 10 bytes with dim 4 gives nParti 2 and resto 2. That makes _SEZ1 and _SEZ2
            // of 4 bytes each and _SEZ3 of 2. With no remainder the last array slot stays null.
            long nParti = (length / dim);
            long resto = (length % dim);
            int pos1 = 0;
            files = new String[(int)nParti + 1];

            byte[] content = new byte[reader.available()];
            reader.read(content);
            for (long i = 0; i < nParti; i++) {
                byte[] cont = getByteFromArray(content, pos1, dim);
                pos1 += dim;
                n += 1;
                files[n - 1] = filesez + suff + n + ext;
                IBSFile.file_put_contents(filesez + suff + n + ext, cont, false);
            }
            if (resto > 0) {
                // diff equals resto, the bytes left after the full parts.
                int diff = (int) (length - (n * dim));
                byte[] cont = getByteFromArray(content, pos1, diff);
                pos1 += dim;
                n += 1;
                files[n - 1] = filesez + suff + n + ext;
                IBSFile.file_put_contents(filesez + suff + n + ext, cont, false);
            }

            reader.close();

            return files;
        }

        // A file no larger than dim is not copied, and the result holds only the input name.
        n = 1;
        files = new String[1];
        files[0] = filename;

        return files;
    }

    /**
     * @param cont
     * @param pos1
     * @param len
     * @return
     */
    private static byte[] getByteFromArray(byte[] cont, int pos1, int len) {
        byte[] tmp = new byte[len];
        int j = 0;
        for (int i = pos1; i < (pos1 + len); i++) {
            tmp[j] = cont[i];
            j++;
        }

        return tmp;
    }

    /**
     * Writes content to a file
     * 
     * @param path file path
     * @param content content to write to file
     * @param append append content instead of overwriting the whole file
     */
    public static void writeFile(String path, String content, boolean append) throws Exception {
        if (append) {
            // Position length+1 becomes offset length in Put, so the text lands right after the
            // last byte. A 10-byte file gets text from offset 10.
            Put(path, new File(path).length() + 1, content);
        } else {
            writeFile(path, content);
        }
    }

    /**
     * Writes content to a file
     * 
     * @param path file path
     * @param content content to write to file
     */
    public static void writeFile(String path, String content) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), "ISO-8859-1");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Removes part of file
     * 
     * @param path
     * @param pos1
     * @param quanto
     * @throws Exception
     */
    public static void removePartOfFile(String path, int pos1, int quanto) throws Exception {
        long fileLength = new File(path).length();
        String newFile = path + ".tmp";
        new File(newFile).delete();
        new File(newFile).createNewFile();
        // Positions are 1-based, as in Get and Put. Bytes 1..pos1-1 are copied unchanged, in
        // blocks of at most 4096.
        int curPos = 1;
        String blk = "";
        while (curPos < pos1) {
            int blockSize = (pos1 - curPos >= 4096) ? 4096 : pos1 - curPos;
            // Only the length of this string matters, since Get reads that many chars.
            blk = IBSString.String(blockSize, " ");
            blk = IBSFile.Get(path, (long) curPos, blk);
            IBSFile.Put(newFile, (long) curPos, blk);
            curPos += blockSize;
        }

        // The skipped range is pos1..pos1+quanto-1, and the tail is written starting at pos1.
        // Example: a 10-byte file with pos1 3 and quanto 2 keeps bytes 1-2 and 5-10, giving 8
        // bytes.
        long curPosNewFile = pos1;
        curPos = pos1 + quanto;
        // parseInt throws NumberFormatException for files longer than Integer.MAX_VALUE bytes. The
        // +1 lets the last chunk reach the final byte: curPos 10 of 10 gives chunk 1.
        int fileLengthPlusOne = Integer.parseInt(fileLength + "");
        fileLengthPlusOne += 1;
        while (curPos <= fileLength) {
            int chunk = (fileLengthPlusOne - curPos >= 4096) ? 4096 : fileLengthPlusOne - curPos;
            blk = IBSString.String(chunk, " ");
            blk = IBSFile.Get(path, (long) curPos, blk);
            IBSFile.Put(newFile, curPosNewFile, blk);
            curPos = curPos + chunk;
            curPosNewFile += chunk;
        }
        // The original is replaced only when the temp file has exactly fileLength - quanto bytes.
        // Otherwise the temp file is removed and the original is kept.
        if (new File(newFile).length() == (fileLength - quanto)) {
            System.out.println("File generato correttamente");
            // sposto il file
            new File(path).delete();
            new File(newFile).renameTo(new File(path));
        } else {
            new File(newFile).delete();
            throw new Exception("Errore file non generato correttamente");
        }
    }

    public static void PrintWriter(String path, int off,String str) throws IOException {
        /*
         * Convert the message to bytes.
         */
        byte[] messageBytes = str.getBytes(Charset.forName("ISO-8859-1"));
        long appendSize = messageBytes.length;
        RandomAccessFile raf = new RandomAccessFile(path,"rw");
        raf.seek(off);

        // The channel shares the RandomAccessFile position, so fc.position() is off. A READ_WRITE
        // mapping past the end grows the file to off + appendSize.
        FileChannel fc = raf.getChannel();
        MappedByteBuffer mbf = fc.map(FileChannel.MapMode.READ_WRITE, 
                                fc.position(), appendSize);

        // A mapping stays valid after its channel is closed, so the put below still reaches the
        // file.
        fc.close();
        mbf.put(messageBytes);
        mbf.clear();
        raf.close();
    }
    
    /**
     * Reads everything from a file
     * 
     * @param path path of the file
     * @return string with the contents of the file
     */
    public static String readFile(String path) throws IOException {
        Latin1Reader reader = new Latin1Reader(new FileInputStream(path));
        int c = 0;
        String text = "";

        while ((c = reader.read()) != -1) {
            text += (char) c;
        }

        return text;
    }

    /**
     * Writes something to a file starting at a certain position
     * 
     * @param filename file to be written
     * @param position numeric position at which writing should start
     * @param text the text to write
     * @throws Exception
     */
    public static void Put(String filename, Long position, String text) throws Exception {
        // Positions are 1-based: position 1 writes at byte offset 0. Each char becomes one
        // ISO-8859-1 byte, and a position past the end extends the file. A position outside the
        // int range throws NumberFormatException.
        int off = Integer.valueOf(position.toString()).intValue() - 1;

        /*
         * Convert the message to bytes.
         */
        byte[] messageBytes = text.getBytes(Charset.forName("ISO-8859-1"));
        RandomAccessFile raf = new RandomAccessFile(filename,"rw");
        raf.seek(off);
        raf.write(messageBytes);
        raf.close();
    }

    /**
     * Reads from a file
     * 
     * @param filename name of the file to be read
     * @param position position from which reading should start
     * @param text text whose length gives how many characters to read
     * @throws Exception
     * @return text read
     */
    public static String Get(String filename, Long position, String text) throws Exception {
        return Get(filename, position,(long)text.length());
    }
    /**
     * Reads from a file
     * 
     * @param filename name of the file to be read
     * @param position position from which reading should start
     * @param lenLong number of characters to read
     * @throws Exception
     * @return text read
     */
    public static String Get(String filename, Long position, Long lenLong) throws Exception {
        // Both values must fit an int, or parsing throws NumberFormatException. Position is
        // 1-based, as in Put.
        int len = Integer.parseInt(lenLong+"");
        int off = Integer.valueOf(position.toString()).intValue() - 1;
        Latin1Reader reader = new Latin1Reader(new FileInputStream(filename));
        String s = "";
        reader.skip(off);
        for(int i = 0; i < len; i++){
            s += (char)reader.read();
        }
        reader.close();
        return s;
    }

    /**
     * Restituisce l'estensione in lowercase considerando solo l'utimo punto del file.
     *
     * @param name
     * @return
     */
    public static String getExtension(String name){
    // The result includes the dot: "a.tar.gz" gives ".gz". A name with no dot makes substring(-1)
    // throw.
    int pos = name.toLowerCase().lastIndexOf(".");
    return name.toLowerCase().substring(pos);
    }
    /**
     * Restituisce l'estensione in lowercase considerando solo il primo punto trovato
     *
     * @param name
     * @return
     */
    public static String getTotalExtension(String name){
    // This cuts at the first dot: "a.tar.gz" gives ".tar.gz". A dot in a directory name is counted
    // too.
    int pos = name.toLowerCase().indexOf(".");
    return(name.toLowerCase().substring(pos));
    }
    /**
     * Function GetNameFromExtension
     */
    public static String GetNameFromExtension(String pathSearch, final String ext){
    File dir = new File(pathSearch);
    // The order of listFiles is not specified, so with several matches any one may be returned. If
    // pathSearch is not a directory, listFiles returns null and files.length throws.
    File[] files = dir.listFiles(new FilenameFilter() {
    public boolean accept(File dir, String name) {
        return name.endsWith(ext);
        }
    });
    if(files.length > 0){
        return files[0].getName();
    }
    // No match is signalled with NullPointerException, not with a null return.
    throw new NullPointerException("File non trovato");
}
}
