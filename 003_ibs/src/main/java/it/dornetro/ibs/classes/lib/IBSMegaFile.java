package it.dornetro.ibs.classes.lib;

import it.dornetro.ibs.library.StringEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;

/**
 * An archive file: a header of 256 characters plus a data area, then entries. Each entry is a
 * 128-character entry header plus the extra block area, the file content, and a trailer of 32 '='
 * characters. Positions passed to IBSFile and IBSString are 1-based. The version at header
 * characters 11-16 decides which fields are decimal text and which use the 4-character
 * MegaFileMKLIBF coding.
 */
public class IBSMegaFile {

    private String PathMF;
    private Hashtable<String, Object> DatiHeader = new Hashtable<String, Object>();
    private String[][] RETa;

    public IBSMegaFile(String pathMF) {
        // La classe IBSMegaFile riceve in input il path della mineBase
        // p.es.
        // PathMF = /tmp/ARCHIV.mf 
        // se questa non esiste MakeNew ne inizializzera' l'header.

        this.setPathMF(pathMF);

    }

    /**
     * MakeNew - Costruisce il MegaFile
     *
     * @param DimDataArea - dimensione dell'area dati dell'header (256-16384)
     * @param DimBlockDataArea - dimensione aggiunta a ciascun blocco per essere
     * scritta nel caso si debba inserire in questa informazioni aggiuntive
     * (0-16384)
     * @param StrCat - stringa tipologica da filtrare
     * @param u1 - campo u1 (26 caratteri)
     * @param u2 - campo u2 (26 caratteri)
     * @param ccod - codice ditta
     * @param hda - dati dell'header
     * @return 0 =Ok -1 =mineBase gia' esistente -2 =errore
     */
    public Long MakeNew(Long DimDataArea, Long DimBlockDataArea, String StrCat, String u1, String u2, String ccod, String hda) {
        Long ritorno = 0L;
        String buf;
        //se il file esiste la procedura ritornera' un codice d'errore e non eseguira' alcuna operazione.

        try {
            // An existing file is never touched; -1 is returned.
            if (new File(PathMF).exists()) {
                ritorno = -1L; // MineBase esistente
                return ritorno;
            }

            // The data area is clamped to 256-16384 and the extra block area to 0-16384. Both fit
            // the 6-character fields at 119 and 125.
            if (DimDataArea < 256) {
                DimDataArea = 256L;
            }
            if (DimBlockDataArea < 0) {
                DimBlockDataArea = 0L;
            }
            if (DimDataArea > 16384L) {
                DimDataArea = 16384L;
            }
            if (DimBlockDataArea > 16384L) {
                DimBlockDataArea = 16384L;
            }

            // Crea l'header . Assegna il blocco dei dati con tutti spazi
            buf = IBSString.String(256L + DimDataArea, IBSString.Chr(32));

            // Inserisce IBS-MFLver1.3.00 nell'header in 1-16
            buf = IBSString.substr_replace(buf, "IBS-MFLver1.3.00", 1, 16);
            // "dd-MM-yyyy HH:mm" is exactly 16 characters and fills 17-32: the date lands at 17-26
            // and the time at 28-32, where ReadHeader reads them.
            buf = IBSString.substr_replace(buf, new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + " " + new SimpleDateFormat("HH:mm").format(new Date()), 17, 16);
            buf = IBSString.substr_replace(buf, IBSString.Left((IBSString.Trim(u1) + IBSString.String(26, " ")), 26), 34, 26);
            buf = IBSString.substr_replace(buf, IBSString.Left((IBSString.Trim(u2) + IBSString.String(26, " ")), 26), 60, 26);
            buf = IBSString.substr_replace(buf, ccod, 86, 3);
            // 89-90 is where 1.0.00 keeps its block count; 1.3.00 keeps its count at 131-136, set
            // to 0 below.
            buf = IBSString.substr_replace(buf, "00", 89, 2);
            buf = IBSString.substr_replace(buf, IBSString.Left((IBSString.Trim(StrCat) + IBSString.String(16, " ")), 16), 91, 16);
            buf = IBSString.substr_replace(buf, IBSString.toLen(DimDataArea + "", 6), 119, 6);
            buf = IBSString.substr_replace(buf, IBSString.toLen(DimBlockDataArea + "", 6), 125, 6);
            buf = IBSString.substr_replace(buf, IBSString.toLen("0", 6), 131, 6);
            // The data area begins at 257, right after the fixed 256 characters.
            buf = IBSString.substr_replace(buf, hda, 257, DimDataArea);
            //creo il file con l'intestazione vuota.
            IBSFile.Put(PathMF, 1L, buf);
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     * AddBlock - Aggiunge automaticamente il blocco alla coda di blocchi
     * preesistenti
     *
     * @param PathNewFile - path del file da inserire.
     * @param InternalFileName - nome interno al mine.
     * @param bda - informazione aggiuntiva
     * @return - -1 =mineBase non esistente -2 =MineBase corrotto -6 =file da
     * inserire non esistente ->else= posizione fine file
     */
    public Long AddBlock(String PathNewFile, String InternalFileName, String bda) {
        Long ritorno = 0L;
        Long nBlocks = 0L;
        Long dimb = 0L;
        Long pos;
        String buf;
        Long lNew;
        String entryHdr;
        Long nbys;
        int nbl;
        int RestoBl;
        Long n;
        String blk;
        String vr;
        StringEncrypter enc;

        try {
            //se il file della minebase non esiste la procedura ritornera' un codice d'errore e non eseguira' alcuna operazione.
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }
            if (new File(PathNewFile).exists() == false) {
                ritorno = -6L; // file da inserire non esistente.. 
                return ritorno;
            }

            //vado alla fine del file della minebase.se ce ne' uno  
            pos = new File(PathMF).length();

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.
            buf = IBSString.String(256, " ");

            // Only the fixed 256 characters are read; every field needed here lies within them.
            buf = IBSFile.Get(PathMF, 1L, buf);
            vr = IBSString.Mid(buf, 11, 6);
            if (vr.equals("1.3.00")) {
                nBlocks = Long.parseLong(IBSString.Mid(buf, 131, 6).trim());
                dimb = Long.parseLong(IBSString.Mid(buf, 125, 6).trim());
            } else if (vr.equals("1.2.00")) {
                nBlocks = MegaFileCVLIBF(IBSString.Mid(buf, 115, 4));
                dimb = MegaFileCVLIBF(IBSString.Mid(buf, 111, 4));
            } else if (vr.equals("1.0.00")) {
                nBlocks = (long) IBSString.Val(IBSString.Mid(buf, 89, 2));
                dimb = MegaFileCVLIBF(IBSString.Mid(buf, 111, 4));
            }

            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }

            // prelevo la dimensione del file per l'header
            lNew = new File(PathNewFile).length();

            // Crea l'Entry Header	
            entryHdr = IBSString.String(128L + dimb, IBSString.Chr(32));

            entryHdr = IBSString.substr_replace(entryHdr, "SMNdnc53H27g224N", 1, 16);
            // Character 17 is the status flag: a space means active, '*' means deleted.
            entryHdr = IBSString.substr_replace(entryHdr, " ", 17, 1);
            if (vr.equals("1.3.00")) {
                // 1.3.00 stores the data length as 11 decimal characters at 22-32; older versions
                // use 4 coded characters at 18-21.
                entryHdr = IBSString.substr_replace(entryHdr, IBSString.toLen(lNew + "", 11), 22, 11);
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                entryHdr = IBSString.substr_replace(entryHdr, MegaFileMKLIBF(lNew), 18, 4);
            }
            // The name field is 96 characters at 33-128; readers trim it.
            entryHdr = IBSString.substr_replace(entryHdr, InternalFileName, 33, 96);

            // Copio la parte dati aggiuntiva
            if (dimb > 0) {
                entryHdr = IBSString.substr_replace(entryHdr, bda, 129, dimb);
            }

            // Copio l'header Nel file 
            pos = pos + 1;
            IBSFile.Put(PathMF, pos, entryHdr);

            // Copio il file 

            pos = pos + 128 + dimb;

            nbys = new File(PathNewFile).length();

            // Example: a 10000-byte file is copied as 2 chunks of 4096 and a remainder of 1808.
            nbl = (int) (nbys / 4096L);
            RestoBl = (int) (nbys - (nbl * 4096));
            n = 1L;
            enc = new StringEncrypter("DES");

            for (int i = 0; i < nbl; ++i) {

                blk = IBSString.String(4096, " ");
                System.out.println("len prima--->" + blk.length());
                blk = IBSFile.Get(PathNewFile, n, blk);
                System.out.println("len dopo---->" + new String(Base64.encodeBase64(enc.encrypt(blk).getBytes("UTF-8"))).length());
                IBSFile.Put(PathMF, pos, blk);

                pos = pos + 4096L;
                n = n + 4096L;
            }
            if (RestoBl > 0) {
                blk = IBSString.String(RestoBl, " ");
                blk = IBSFile.Get(PathNewFile, n, blk);
                IBSFile.Put(PathMF, pos, blk);
                pos = pos + RestoBl;
            }

            // ExtractRename, ReadHeadersBlock and RemoveBlock check this trailer to confirm that
            // an entry's stated length lands on its end.
            blk = IBSString.String(32, "=");
            IBSFile.Put(PathMF, pos, blk);
            pos = pos + 32;

            // The count is raised only after data and trailer are written; an exception before
            // this point leaves the count as it was.
            nBlocks = nBlocks + 1;
            //Aggiornamento dell'header.... (la dimensione dei blocchi dati aggiuntivi non viene aggiornata)
            if (vr.equals("1.3.00")) {
                buf = IBSString.Left(IBSString.CStr(nBlocks) + "      ", 6);
                IBSFile.Put(PathMF, 131L, buf);
            } else if (vr.equals("1.2.00")) {
                buf = MegaFileMKLIBF(nBlocks);
                IBSFile.Put(PathMF, 115L, buf);
            } else if (vr.equals("1.0.00")) {
                // 1.0.00 keeps the count in two characters at 89-90.
                buf = IBSString.Left(IBSString.CStr(nBlocks) + "  ", 2);
                IBSFile.Put(PathMF, 89L, buf);
            }
            // Example: a 512-character archive (data area 256, no entries), dimb 0 and a 1000-byte
            // file. The entry starts at 513, data at 641 and the trailer at 1641, so 1673 is
            // returned: the new length plus one.
            ritorno = pos;
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     * DeleteBlock - Annulla il blocco marcando con * il flag di stato (byte
     * 17) dell'entry header
     *
     * @param InternalFileName nome interno al mine ALL per annullare tutti i
     * nomi.
     * @param FlagDeleted true marca il blocco come annullato false lo
     * riattiva
     * @return lunghezza del file o codice d'errore come segue -1 =mineBase
     * non esistente -2 =MineBase corrotto
     */
    public Long DeleteBlock(String InternalFileName, boolean FlagDeleted) {
        Long ritorno = -2L; //se il file della minebase non esiste la procedura ritornera' un codice d'errore e non eseguira' alcuna operazione.
        String buf;
        Long dimd;
        Long dimb;
        Long lenDati;
        String nomeInterno;
        String vr;
        Long nBlocks;
        Long len;
        Long n;
        Long pos;

        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }
            dimd = 0L;
            dimb = 0L;
            nBlocks = 0L;

            //vado alla fine del file della minebase.se ce ne' uno  
            lenDati = 0L;
            len = new File(PathMF).length();

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.

            vr = "      ";
            vr = IBSFile.Get(PathMF, 11L, vr);

            if (vr.equals("1.3.00")) {
                // For 1.3.00 the 12 characters at 119 hold the data area size (119-124) and the
                // extra area size (125-130). Older versions keep them coded in 4 characters each
                // at 107 and 111.
                buf = "            ";
                buf = IBSFile.Get(PathMF, 119L, buf);
                dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                buf = "        ";
                buf = IBSFile.Get(PathMF, 107L, buf);
                dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
            }
            // A zero size, which is also the result of an unrecognized version, falls back to 256,
            // the smallest size MakeNew writes.
            if (dimd == 0) {
                dimd = 256L;
            }
            buf = IBSString.String(256L + dimd, " ");

            buf = IBSFile.Get(PathMF, 1L, buf);
            vr = IBSString.Mid(buf, 11, 6);
            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }
            if (vr.equals("1.3.00")) {
                nBlocks = Long.parseLong(IBSString.Mid(buf, 131, 6).trim());
            } else if (vr.equals("1.2.00")) {
                nBlocks = MegaFileCVLIBF(IBSString.Mid(buf, 115, 4));
            } else if (vr.equals("1.0.00")) {
                nBlocks = (long) IBSString.Val(IBSString.Mid(buf, 89, 2));
            }
            // Entries start right after the header. Here its size comes from the stored field
            // only, without the first-marker scan the other readers do.
            pos = 256L + dimd + 1;
            for (n = 1L; n <= nBlocks; ++n) {
                buf = IBSString.String(128L + dimb, " ");
                buf = IBSFile.Get(PathMF, pos, buf);
                if (vr.equals("1.3.00")) {
                    lenDati = Long.parseLong(IBSString.Mid(buf, 22, 11).trim());
                } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                    lenDati = MegaFileCVLIBF(IBSString.Mid(buf, 18, 4));
                }
                nomeInterno = IBSString.Trim(IBSString.Mid(buf, 33, 96));

                // "all" in any case matches every entry. Otherwise names compare
                // case-insensitively after trimming, and every match is changed, not only the
                // first.
                String ifn = IBSString.Trim(InternalFileName).toLowerCase();
                if (ifn.equals("all")) {
                    ifn = nomeInterno.toLowerCase();
                }
                if (ifn.equals(nomeInterno.toLowerCase())) {
                    if (FlagDeleted) {
                        //annulla il primo flag solamente. 
                        buf = IBSString.substr_replace(buf, "*", 17, 1);
                        // The entry header is written back unchanged apart from character 17.
                        IBSFile.Put(PathMF, pos, buf);
                    } else {
                        buf = IBSString.substr_replace(buf, " ", 17, 1);
                        IBSFile.Put(PathMF, pos, buf);
                    }
                }
                // Example: dimb 0 and 1000 data bytes move pos forward by 128 + 0 + 1000 + 32 =
                // 1160.
                pos = pos + 128L + dimb + lenDati + 32;
            }
            ritorno = len;
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     *
     * @param DestPath percorso del file estratto
     * @param NameFileToSingleExtract nome del file da estrarre
     * @param nProgToSingleExtract progressivo archivio del file da estrarre
     * @param OverWrite true overwrite files....
     * @param filtroA =0 solo gli OK (lo status dell'archivio deve essere a
     * spazio) =1 solo gli annullati (lo status dell'archivio deve essere a *)
     * =2 tutti (sia gli annullati che i non annullati)
     * @return -1 =mineBase non esistente -2 =MineBase corrotto -5 =se stai
     * cercando di estrarre un file (gia' esistente OverWrite=false oppure nome
     * e progressivo indicati insieme) -3=Entry(s) danneggiata -4 coda del
     * blocco errata >=0 =numero di file estratti
     */
    public Long Extract(String DestPath, String NameFileToSingleExtract, Integer nProgToSingleExtract, Boolean OverWrite, Integer filtroA) {
        return (ExtractRename(DestPath, null, NameFileToSingleExtract, nProgToSingleExtract, OverWrite, filtroA));

    }

    /**
     *
     * @param DestPath percorso del file estratto
     * @param NewFileName nome del file estratto a piacimento(da utilizzare solo
     * con NameFileToSingleExtract oppure nProgToSingleExtract )
     * @param NameFileToSingleExtract nome del file da estrarre
     * @param nProgToSingleExtract progressivo archivio del file da estrarre
     * @param OverWrite true overwrite files....
     * @param filtroA =0 solo gli OK (lo status dell'archivio deve essere a
     * spazio) =1 solo gli annullati (lo status dell'archivio deve essere a *)
     * =2 tutti (sia gli annullati che i non annullati)
     * @return -1 =mineBase non esistente -2 =MineBase corrotto -5 =se stai
     * cercando di estrarre un file (gia' esistente OverWrite=false oppure nome
     * e progressivo indicati insieme) -3=Entry(s) danneggiata o parametri non
     * validi -4 coda del blocco errata >=0 =numero di file estratti
     *
     */

    public Long ExtractRename(String DestPath, String NewFileName, String NameFileToSingleExtract, Integer nProgToSingleExtract, Boolean OverWrite, Integer filtroA) {
        Long ritorno = -2L; //se il file della minebase non esiste la procedura ritornera' un codice d'errore e non eseguira' alcuna operazione.
        String buf;
        Long dimd;
        Long dimb;
        String marcaEntry;
        Long lenDati;
        String nomeInterno;
        String flagStato;
        String vr;
        Long nBlocks;
        Long n;
        Long posDest;
        Long pos;
        Long Nestr;
        Long PointFirstBlock;
        String blk;
        int nbys;
        int nbl;
        int RestoBl;

        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }

            // nProgToSingleExtract is unboxed below, so null ends in -2 through the catch.
            NameFileToSingleExtract = IBSString.Trim(NameFileToSingleExtract);
            // Name and position together are refused before anything is read.
            if ((!NameFileToSingleExtract.equals("")) && (nProgToSingleExtract > 0)) {
                ritorno = -5L; // nome e progressivo indicati insieme
                return ritorno;
            }
            // Goes ahead unless a single entry is chosen and NewFileName is the empty string; that
            // case returns -3. With NewFileName null, entries keep their internal names.
            if (((NameFileToSingleExtract.equals("")) && (nProgToSingleExtract <= 0)) || (NewFileName == null) || (!NewFileName.equals("")))
            {
                nBlocks = 0L;
                dimd = 0L;
                dimb = 0L;
                lenDati = 0L;

                vr = "      ";
                vr = IBSFile.Get(PathMF, 11L, vr);

                if (vr.equals("1.3.00")) {
                    buf = "            ";
                    buf = IBSFile.Get(PathMF, 119L, buf);

                    dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                    dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
                } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                    buf = "        ";
                    buf = IBSFile.Get(PathMF, 107L, buf);
                    dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                    dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
                }
                if (dimd == 0) {
                    dimd = 256L;
                }

                buf = IBSString.String(8220, " "); // prendiamo buona parte dell'header.. 
                buf = IBSFile.Get(PathMF, 1L, buf);

                // Cerco un entry header senza controllare l'header 
                PointFirstBlock = IBSString.InStr(buf, "SMNdnc53H27g224N") + 1L;
                // A result of 0 means the first marker was not found, so the second accepted
                // marker is tried.
                if (PointFirstBlock == 0) {
                    PointFirstBlock = IBSString.InStr(buf, "?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3") + 1L;
                }

                if (PointFirstBlock > 0) {
                    dimd = (PointFirstBlock - 1) - 256;
                }

                buf = "";
                buf = IBSString.String(256L + dimd, " ");
                buf = IBSFile.Get(PathMF, 1L, buf);
                vr = IBSString.Mid(buf, 11, 6);
                if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                    ritorno = -2L; // MineBase file corrotto  
                    return ritorno;
                }
                if (vr.equals("1.3.00")) {
                    nBlocks = Long.parseLong(IBSString.Mid(buf, 131, 6).trim());
                } else if (vr.equals("1.2.00")) {
                    nBlocks = MegaFileCVLIBF(IBSString.Mid(buf, 115, 4));
                } else if (vr.equals("1.0.00")) {
                    nBlocks = Long.parseLong(IBSString.Mid(buf, 89, 2).trim());
                }
                Nestr = 0L;
                pos = 256L + dimd + 1;

                for (n = 1L; n <= nBlocks; ++n) {
                    buf = IBSString.String(128L + dimb, " ");
                    buf = IBSFile.Get(PathMF, pos, buf);
                    // pos moves past the entry header at once, so from here it points at the data.
                    pos = pos + 128L + dimb;

                    marcaEntry = IBSString.Mid(buf, 1, 16);
                    flagStato = IBSString.Mid(buf, 17, 1);

                    if (vr.equals("1.3.00")) {
                        lenDati = Long.parseLong(IBSString.Mid(buf, 22, 11).trim());
                    } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                        lenDati = MegaFileCVLIBF(IBSString.Mid(buf, 18, 4));
                    }
                    nomeInterno = IBSString.Trim(IBSString.Mid(buf, 33, 96));
                    String bda = "";
                    // Copio la parte dati aggiuntiva
                    if (dimb > 128) {
                        bda = IBSString.Mid(buf, 129);
                    }

                    // filtroA 0 selects active entries, 1 deleted ones, 2 all. Any other value
                    // selects nothing, but trailers are still checked.
                    if (((filtroA == 0) && (flagStato.equals(" ")))
                            || ((filtroA == 1) && (flagStato.equals("*")))
                            || ((filtroA == 2))) {

                        // A negative position with no name passes the check above but matches no
                        // entry, so the result is 0.
                        if (((NameFileToSingleExtract.equals("")) && (nProgToSingleExtract == 0))
                                || (NameFileToSingleExtract.toLowerCase().equals(nomeInterno.toLowerCase()))
                                || (nProgToSingleExtract.intValue() == Integer.parseInt(n.toString()))) {

                            // Only selected entries have their marker checked; the others are
                            // skipped by length alone.
                            if (!(marcaEntry.equals("?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3"))
                                    && (!marcaEntry.equals("?&$??&$??&$??&$?"))
                                    && (!marcaEntry.equals("SMNdnc53H27g224N"))) {
                                ritorno = -3L;   // Entry(s) danneggiata
                                return ritorno;
                            }
                            // A length beyond the int range makes parseInt throw, giving -2.
                            nbys = Integer.parseInt(lenDati + "");
                            nbl = (nbys / 4096);
                            RestoBl = (nbys - (nbl * 4096));
                            // DestPath is joined to the file name by plain concatenation, so it
                            // needs a trailing separator.
                            if (!(new File(DestPath).exists())) {
                                new File(DestPath).mkdirs();
                            }
                            String tmpNomeFile = nomeInterno;
                            // NewFileName applies only when a single entry is chosen.
                            if (((!NameFileToSingleExtract.equals("")) || (nProgToSingleExtract > 0))
                                    && ((NewFileName != null) && (!(NewFileName.equals(""))))) {
                                tmpNomeFile = NewFileName;
                            }

                            if (!isInsideDest(DestPath, tmpNomeFile)) {
                                ritorno = -3L;   // Entry(s) danneggiata
                                return ritorno;
                            }

                            // Files already extracted earlier in the same run stay on disk when -5
                            // is returned here.
                            if ((new File(DestPath + tmpNomeFile).exists()) && (!OverWrite)) {
                                ritorno = -5L; // file gia' esistente e OverWrite=false
                                return ritorno;
                            }
                            // Removing the old file first means the result holds only the bytes
                            // written below.
                            if (new File(DestPath + tmpNomeFile).exists()) {
                                new File(DestPath + tmpNomeFile).delete();
                            }

                            posDest = 1L;
                            new File(DestPath + tmpNomeFile).createNewFile();

                            for (int i = 0; i < nbl; ++i) {
                                blk = IBSString.String(4096, " ");
                                blk = IBSFile.Get(PathMF, pos, blk);
                                IBSFile.Put(DestPath + tmpNomeFile, posDest, blk);
                                posDest = posDest + 4096L;
                                pos = pos + 4096L;
                            }

                            if (RestoBl > 0) {
                                blk = IBSString.String(RestoBl, " ");
                                blk = IBSFile.Get(PathMF, pos, blk);
                                IBSFile.Put(DestPath + tmpNomeFile, posDest, blk);
                                pos = pos + RestoBl;
                            }

                            Nestr = Nestr + 1L;
                        } else {
                            pos = pos + lenDati;
                        }
                    } else {
                        pos = pos + lenDati;
                    }

                    // controllo integrita' della coda del blocco
                    buf = IBSString.String(32, " ");
                    buf = IBSFile.Get(PathMF, pos, buf);
                    pos = pos + 32;

                    if (!buf.equals(IBSString.String(32, "="))) {
                        ritorno = -4L; // coda del blocco errata
                        return ritorno;
                    }
                }
                ritorno = Nestr;
            } else {
                ritorno = -3L;   // parametri di estrazione non validi
            }
        } catch (Exception e) {
            ritorno = -2L; //DataBase su file corrotto..
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     * ReadHeader - Legge l'header
     *
     * @return lunghezza del file se Ok -1 =mineBase non esistente -2
     * =MineBase corrotto
     */
    public Long ReadHeader() {
        Long ritorno = -2L;
        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }

            Long dimd = 0L;
            Long dimb = 0L;

            //vado alla fine del file della minebase.se ce ne' uno  
            Long len = new File(PathMF).length();

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.
            String vr = "      ";
            vr = IBSFile.Get(PathMF, 11L, vr);
            String buf;
            if (vr.equals("1.3.00")) {
                buf = "            ";
                buf = IBSFile.Get(PathMF, 119L, buf);
                dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                buf = "        ";
                buf = IBSFile.Get(PathMF, 107L, buf);
                dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
            }
            if (dimd == 0) {
                dimd = 256L;
            }

            buf = IBSString.String(256L + dimd, " ");

            buf = IBSFile.Get(PathMF, 1L, buf);

            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }
            // DatiHeader is not cleared, so a key not set by this call keeps its earlier value;
            // RETnb, for example, with an unrecognized version.
            DatiHeader.put("RETrif", IBSString.Mid(buf, 1, 16).trim());
            String data = IBSString.Mid(buf, 17, 10).trim();
            String format = "dd/MM/yyyy";
            // The date is read as dd/MM/yyyy unless it contains '-', and the time as HH:mm unless
            // it contains '.'. Either way it is stored as "dd-MM-yyyy HH:mm". A parse failure
            // gives -2.
            if (data.indexOf("-") != -1) {
                format = "dd-MM-yyyy";
            }
            String ora = IBSString.Mid(buf, 28, 5).trim();
            String formatOra = "HH:mm";
            if (ora.indexOf(".") != -1) {
                formatOra = "HH.mm";
            }
            DatiHeader.put("RETdt", new SimpleDateFormat("dd-MM-yyyy").format(new SimpleDateFormat(format).parse(IBSString.Mid(buf, 17, 10).trim()))
                    + " " + new SimpleDateFormat("HH:mm").format(new SimpleDateFormat(formatOra).parse(IBSString.Mid(buf, 28, 5).trim())));

            DatiHeader.put("RETu1", IBSString.Mid(buf, 34, 26).trim());
            DatiHeader.put("RETu2", IBSString.Mid(buf, 60, 26).trim());
            DatiHeader.put("RETcodd", IBSString.Mid(buf, 86, 3).trim());

            if (vr.equals("1.3.00")) {
                DatiHeader.put("RETnb", Long.parseLong(IBSString.Mid(buf, 131, 6).trim()));
            } else if (vr.equals("1.2.00")) {
                DatiHeader.put("RETnb", MegaFileCVLIBF(IBSString.Mid(buf, 115, 4)));
            } else if (vr.equals("1.0.00")) {
                // RETnb is a String for 1.0.00 but a Long for the other versions; readers of
                // DatiHeader must accept both.
                DatiHeader.put("RETnb", IBSString.Mid(buf, 89, 2).trim());
            }

            DatiHeader.put("RETstrCat", IBSString.Mid(buf, 91, 16).trim());
            DatiHeader.put("RETdimDataArea", dimd);
            DatiHeader.put("RETDataArea", IBSString.Mid(buf, 257, Integer.valueOf(dimd.toString())).trim());
            DatiHeader.put("RETdimBlockDa", dimb);
            ritorno = len;
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     * ReadHeadersBlock - Legge gli header dei singoli blocchi
     *
     * @return numero di blocchi letti -1 =mineBase non esistente o entry
     * danneggiata -2 =MineBase con intestazione corrotta -4 =coda del blocco
     * errata
     */
    public Long ReadHeadersBlock() {
        Long ritorno = -1L;
        String buf;
        Long dimd;
        Long dimb;
        String marcaEntry;
        Long lenDati;
        String nomeInterno;
        String flagStato;
        String vr;
        Long nBlocks;
        Long len;
        String statoEntry;
        Long n;
        Long pos;
        Long PointFirstBlock;

        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }
            nBlocks = 0L;
            statoEntry = "";
            dimd = 0L;
            dimb = 0L;
            lenDati = 0L;

            //vado alla fine del file della minebase.se ce ne' uno 
            len = new File(PathMF).length();

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.

            vr = "      ";
            vr = IBSFile.Get(PathMF, 11L, vr);
            if (vr.equals("1.3.00")) {
                buf = "            ";
                buf = IBSFile.Get(PathMF, 119L, buf);
                dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                buf = "        ";
                buf = IBSFile.Get(PathMF, 107L, buf);
                dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
            }
            if (dimd == 0) {
                dimd = 256L;
            }

            buf = IBSString.String(8220, " "); // prendiamo buona parte dell'header.. 
            buf = IBSFile.Get(PathMF, 1L, buf);

            // Cerco un entry header senza controllare l'header 
            PointFirstBlock = IBSString.InStr(buf, "SMNdnc53H27g224N") + 1L;
            if (PointFirstBlock == 0) {
                PointFirstBlock = IBSString.InStr(buf, "?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3") + 1L;
            }

            if (PointFirstBlock > 0) {
                dimd = (PointFirstBlock - 1) - 256;
            }

            buf = "";
            buf = IBSString.String(256L + dimd, " ");
            buf = IBSFile.Get(PathMF, 1L, buf);
            vr = IBSString.Mid(buf, 11, 6);

            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }
            if (vr.equals("1.3.00")) {
                nBlocks = Long.parseLong(IBSString.Mid(buf, 131, 6).trim());
            } else if (vr.equals("1.2.00")) {
                nBlocks = MegaFileCVLIBF(IBSString.Mid(buf, 115, 4));
            } else if (vr.equals("1.0.00")) {
                nBlocks = (long) IBSString.Val(IBSString.Mid(buf, 89, 2).trim());
            }

            System.out.println("r6---->" + nBlocks);

            RETa = null;
            // One row per stored entry plus row 0, which stays unused; entry n goes in row n. The
            // columns hold: status ("0" read, "-1" damaged), marker with position and state,
            // untrimmed 96-character name, data length, and extra area.
            RETa = new String[Integer.valueOf(nBlocks.toString()) + 1][5];

            pos = 256L + dimd + 1;
            n = 0L;
            // The walk follows the file length, not the stored count. An entry beyond the count
            // raises an index error and ends in -2. With no entries pos starts at length + 1 and 0
            // is returned.
            do {
                // fine del file raggiunta
                if (pos >= len) {
                    ritorno = n;
                    return ritorno;
                }
                n = n + 1L;

                buf = IBSString.String(128L + dimb, " ");
                buf = IBSFile.Get(PathMF, pos, buf);
                pos = pos + 128L + dimb;

                marcaEntry = IBSString.Mid(buf, 1, 16);

                // A damaged entry returns -1, the same code as a missing file.
                if ((!(marcaEntry.equals("?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3"))) && (!marcaEntry.equals("?&$??&$??&$??&$?")) && (!marcaEntry.equals("SMNdnc53H27g224N"))) { //se i 3 check sono falsi.. siamo in errore
                    RETa[Integer.valueOf(n.toString())][0] = -1 + "";
                    pos = len + 1;
                    n = n - 1;
                    ritorno = -1L; // Entry(s) danneggiata.... 
                    return ritorno;
                }

                flagStato = IBSString.Mid(buf, 17, 1);
                if (vr.equals("1.0.00") || vr.equals("1.2.00")) {
                    lenDati = MegaFileCVLIBF(IBSString.Mid(buf, 18, 4));
                } else if (vr.equals("1.3.00")) {
                    lenDati = Long.parseLong(IBSString.Mid(buf, 22, 11).trim());
                }
                nomeInterno = IBSString.Mid(buf, 33, 96);

                String bda = "";
                // Copio la parte dati aggiuntiva
                if (dimb > 0) {
                    bda = IBSString.Mid(buf, 129);
                }
                RETa[Integer.valueOf(n.toString())][0] = 0 + "";

                if (flagStato.equals("*")) //Visualizza status dell'entry
                {
                    statoEntry = " ANNULLATO";
                } else {
                    statoEntry = " ATTIVO   ";
                }
                RETa[Integer.valueOf(n.toString())][1] = marcaEntry + " pos=" + IBSString.CStr(n) + statoEntry;
                RETa[Integer.valueOf(n.toString())][2] = nomeInterno;
                RETa[Integer.valueOf(n.toString())][3] = IBSString.CStr(lenDati);
                RETa[Integer.valueOf(n.toString())][4] = bda;
                pos = pos + lenDati;
                buf = IBSString.String(32, " ");
                buf = IBSFile.Get(PathMF, pos, buf);
                pos = pos + 32;
            } while (buf.equals(IBSString.String(32, "=")));

            ritorno = -4L; // coda del blocco errata
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     * UpdateHeader - Inserisce i dati dell'header; i campi stringa valorizzati
     * a NOUPD non vengono aggiornati
     *
     * @param RETrif (codice identificativo 16 caratteri)
     * @param RETdt (stringa data) 16 caratteri es 01-01-2007 e ora di 5
     * caratteri
     * @param RETu1 (stringa u1) 26 caratteri
     * @param RETu2 (stringa u2) 26 caratteri
     * @param RETcodd (codice ditta) 3 caratteri
     * @param RETnb (numero blocchi, -1 per non aggiornarlo)
     * @param RETstrCat (stringa tipologica) 16 caratteri 
     * @param RETdimDa (dimensione area dati, -1 per non aggiornarla)
     * @param RETDataArea (area dati) 
     * NB. passando una stringa che inizia con ..+++ il resto viene accodato ai dati gia' esistenti. 
     * @return 0 =Ok -1 =mineBase non esistente -2 =MineBase corrotto
     */
    public Long UpdateHeader(String RETrif, String RETdt, String RETu1, String RETu2, String RETcodd, Long RETnb, String RETstrCat, Long RETdimDa, String RETDataArea) {
        Long ritorno = -1L;
        String buf;
        String vr;
        Long dimd;
        Long dimb;
        Long PointFirstBlock;

        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }
            dimd = 0L;
            dimb = 0L;

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.

            vr = "      ";
            vr = IBSFile.Get(PathMF, 11L, vr);
            if (vr.equals("1.3.00")) {
                buf = "            ";
                buf = IBSFile.Get(PathMF, 119L, buf);
                dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                buf = "        ";
                buf = IBSFile.Get(PathMF, 107L, buf);
                dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
            }
            if (dimd == 0) {
                dimd = 256L;
            }

            // Prendo un po' di header: se ritrovo un blocco nelle vicinanze ricavo la dimensione reale dell'area dati
            buf = IBSString.String(8220, " ");
            buf = IBSFile.Get(PathMF, 1L, buf);

            // Cerco un entry header senza controllare l'header 
            PointFirstBlock = IBSString.InStr(buf, "SMNdnc53H27g224N") + 1L;
            if (PointFirstBlock == 0) {
                PointFirstBlock = IBSString.InStr(buf, "?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3") + 1L;
            }

            if (PointFirstBlock > 0) {
                dimd = (PointFirstBlock - 1) - 256;
            }

            buf = "";
            buf = IBSString.String(256L + dimd, " ");
            buf = IBSFile.Get(PathMF, 1L, buf);
            vr = IBSString.Mid(buf, 11, 6);

            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }

            // Aggiornamento dell'header....   
            if (!(IBSString.UCase(RETrif).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETrif + IBSString.String(16, " ")), 16), 1, 16);
            }
            if (!(IBSString.UCase(RETdt).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETdt + IBSString.String(16, " ")), 16), 17, 16);
            }
            if (!(IBSString.UCase(RETu1).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETu1 + IBSString.String(26, " ")), 26), 34, 26);
            }
            if (!(IBSString.UCase(RETu2).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETu2 + IBSString.String(26, " ")), 26), 60, 26);
            }
            if (!(IBSString.UCase(RETcodd).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETcodd + IBSString.String(3, " ")), 3), 86, 3);
            }
            // -1 leaves the block count unchanged.
            if (RETnb > -1) {
                if (vr.equals("1.3.00")) {
                    buf = IBSString.substr_replace(buf, IBSString.CStr(RETnb), 131, 6);
                } else if (vr.equals("1.2.00")) {
                    buf = IBSString.substr_replace(buf, MegaFileMKLIBF(RETnb), 115, 4);
                } else if (vr.equals("1.0.00")) {
                    buf = IBSString.substr_replace(buf, IBSString.Left((IBSString.CStr(RETnb) + IBSString.String(2, " ")), 2), 89, 2);
                }
            }

            if (!(IBSString.UCase(RETstrCat).equals("NOUPD"))) {
                buf = IBSString.substr_replace(buf, IBSString.Left((RETstrCat + IBSString.String(16, " ")), 16), 91, 16);
            }
            // The data area changes only when RETdimDa is not -1 and RETDataArea is not "NOUPD". A
            // size of 0 means 256.
            if ((RETdimDa > -1) && (!(IBSString.UCase(RETDataArea).equals("NOUPD")))) {

                if (RETdimDa == 0) {
                    RETdimDa = 256L;
                }

                if (vr.equals("1.3.00")) {
                    buf = IBSString.substr_replace(buf, IBSString.CStr(RETdimDa), 119, 6);
                } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                    buf = IBSString.substr_replace(buf, MegaFileMKLIBF(RETdimDa), 107, 4);
                }

                // Example: an area holding "ABC", RETDataArea "..+++DEF" and RETdimDa 256 give
                // "ABCDEF" padded with spaces to 256.
                if (IBSString.Left(RETDataArea, 5).equals("..+++")) {
                    buf = IBSString.substr_replace(buf, IBSString.Left((IBSString.Trim(IBSString.Mid(buf, 257L, RETdimDa.longValue())) + IBSString.Mid(RETDataArea, 6) + IBSString.String(RETdimDa, " ")), RETdimDa.longValue()), 257, RETdimDa);
                } else {
                    buf = IBSString.substr_replace(buf, IBSString.Left((RETDataArea + IBSString.String(RETdimDa, " ")), RETdimDa.longValue()), 257, RETdimDa);
                }
            }
            // The whole header buffer is written back: 256 plus the data area size found by the
            // first-entry scan.
            IBSFile.Put(PathMF, 1L, buf);

            ritorno = 0L;
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    /**
     *
     * @param NameFileToRemove = Nome del file da rimuovere, "all" per
     * rimuovere tutti i file
     *
     * @param nProgFileToRemove = progressivo del blocco da rimuovere
     * @param DestPath = percorso destinazione
     * @param NewFileName ( se non passato uguale al nome interno del blocco )
     * @param saveFileRemoved se true salva in DestPath il contenuto del blocco
     * rimosso
     * @return -1 =mineBase non esistente -2 =MineBase corrotto -5 =nome del
     * file da rimuovere non indicato -3=Entry(s) danneggiata -4 coda del
     * blocco errata >=0 =numero di file rimossi
     *
     */
    public Long RemoveBlock(String NameFileToRemove, Integer nProgFileToRemove,
            String DestPath, String NewFileName, boolean saveFileRemoved) {
        Long ritorno = -2L;
        String buf;
        Long nRimossi;
        Long dimd;
        Long dimb;
        String marcaEntry;
        Long lenDati;
        String nomeInterno;
        String vr;
        Long nBlocks;
        String blk;
        Long n;
        Long k;
        Long posDest;
        long inizioEntry;
        int inizBl;
        int dimBl;
        int nbys;
        int nbl;
        int RestoBl;
        String stmpg;
        String integr;
        Long pos;
        Long countBl;
        Long PointFirstBlock;

        try {
            if (new File(PathMF).exists() == false) {
                ritorno = -1L; // MineBase non esistente.. 
                return ritorno;
            }
            NameFileToRemove = IBSString.Trim(NameFileToRemove);
            // A name is required even when removing by position. nProgFileToRemove only takes
            // effect alongside a non-empty name.
            if (NameFileToRemove.equals("")) {
                ritorno = -5L; // nome del file da rimuovere non indicato
                return ritorno;
            }
            nBlocks = 0L;

            //fase di lettura
            dimd = 0L;
            dimb = 0L;
            lenDati = 0L;

            // Prelevo il numero di blocchi esistenti cosi' abbiamo la posizione da caricare e la dimensione fissa dei blocchi.

            vr = "      ";
            vr = IBSFile.Get(PathMF, 11L, vr);

            if (vr.equals("1.3.00")) {
                buf = "            ";
                buf = IBSFile.Get(PathMF, 119L, buf);
                dimd = Long.parseLong(IBSString.Left(buf, 6).trim());
                dimb = Long.parseLong(IBSString.Right(buf, 6).trim());
            } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                buf = "        ";
                buf = IBSFile.Get(PathMF, 107L, buf);
                dimd = MegaFileCVLIBF(IBSString.Left(buf, 4));
                dimb = MegaFileCVLIBF(IBSString.Right(buf, 4));
            }
            if (dimd == 0) {
                dimd = 256L;
            }

            buf = IBSString.String(8220, " "); // prendiamo buona parte dell'header. 
            buf = IBSFile.Get(PathMF, 1L, buf);

            // Cerco un entry header senza controllare l'header 
            PointFirstBlock = IBSString.InStr(buf, "SMNdnc53H27g224N") + 1L;
            if (PointFirstBlock == 0) {
                PointFirstBlock = IBSString.InStr(buf, "?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3") + 1L;
            }

            if (PointFirstBlock > 0) {
                dimd = (PointFirstBlock - 1) - 256;
            }

            buf = "";
            buf = IBSString.String(256L + dimd, " ");
            buf = IBSFile.Get(PathMF, 1L, buf);
            vr = IBSString.Mid(buf, 11, 6);

            if (!(IBSString.Mid(buf, 1, 10).equals("IBS-MFLver"))) {
                ritorno = -2L; // MineBase file corrotto  
                return ritorno;
            }
            if (vr.equals("1.3.00")) {
                nBlocks = Long.parseLong(IBSString.Mid(buf, 131, 6).trim());
            } else if (vr.equals("1.2.00")) {
                nBlocks = MegaFileCVLIBF(IBSString.Mid(buf, 115, 4));
            } else if (vr.equals("1.0.00")) {
                nBlocks = Long.parseLong(IBSString.Mid(buf, 89, 2).trim());
            }

            nRimossi = 0L;
            pos = 256L + dimd + 1;
            // k is the position just before the next entry to examine, that is, the last character
            // of the last kept entry. After a removal the following entries shift down into the
            // removed span, so the walk restarts at k + 1 instead of moving forward.
            k = 256L + dimd;
            countBl = nBlocks;
            String nomeNuovo = NewFileName; // vuoto: si usa il nome interno del blocco

            for (n = 1L; n <= nBlocks; ++n) { // faccio la scansione del mineB
                buf = IBSString.String(128L + dimb, " ");
                buf = IBSFile.Get(PathMF, pos, buf);
                inizioEntry = pos; // posizione iniziale dell'entry
                pos = pos + 128L + dimb;
                marcaEntry = IBSString.Mid(buf, 1, 16);
                if (vr.equals("1.3.00")) {
                    lenDati = Long.parseLong(IBSString.Mid(buf, 22, 11).trim());
                } else if ((vr.equals("1.2.00")) || (vr.equals("1.0.00"))) {
                    lenDati = MegaFileCVLIBF(IBSString.Mid(buf, 18, 4));
                }
                nomeInterno = IBSString.Trim(IBSString.Mid(buf, 33, 96));
                // "all" is compared case-sensitively here, unlike in DeleteBlock. When NewFileName
                // is empty, or every entry is being removed, each entry is saved under its own
                // internal name. nomeNuovo is dereferenced on every entry, so a null NewFileName
                // ends in -2.
                if ((nomeNuovo.equals("")) || (NameFileToRemove.equals("all"))) {
                    NewFileName = nomeInterno;
                }
                String bda = "";
                // Copio la parte dati aggiuntiva
                if (dimb > 128) {
                    bda = IBSString.Mid(buf, 129);
                }
                if ((IBSString.UCase(NameFileToRemove).equals(IBSString.UCase(nomeInterno)))
                        || (nProgFileToRemove == Integer.parseInt(n + "")) || (NameFileToRemove.equals("all"))) {
                    if (!(marcaEntry.equals("?&$\u00a3?&$\u00a3?&$\u00a3?&$\u00a3")) && (!(marcaEntry.equals("?&$??&$??&$??&$?"))) && (!(marcaEntry.equals("SMNdnc53H27g224N")))) {
                        ritorno = -3L; // Entry(s) danneggiata
                        return ritorno;
                    }
                    nbys = Integer.parseInt(lenDati + "");
                    nbl = (nbys / 4096);
                    RestoBl = (nbys - (nbl * 4096));
                    if (!(new File(DestPath).exists())) {
                        new File(DestPath).mkdirs();
                    }

                    // When saving, the internal name is checked too, as well as the chosen file
                    // name.
                    if (!isInsideDest(DestPath, NewFileName)
                            || (saveFileRemoved && !isInsideDest(DestPath, nomeInterno))) {
                        ritorno = -3L; // Entry(s) danneggiata
                        return ritorno;
                    }

                    if (saveFileRemoved && new File(DestPath + NewFileName).exists()) {
                        new File(DestPath + NewFileName).delete();
                    }

                    posDest = 1L;

                    // controllo integrita' della coda del blocco
                    stmpg = IBSString.String(32, " ");
                    integr = IBSFile.Get(PathMF, pos + lenDati, stmpg);
                    if (!integr.equals(IBSString.String(32, "="))) {
                        ritorno = -4L; // coda del blocco errata
                        return ritorno;
                    }

                    if (saveFileRemoved) {
                        for (int i = 0; i < nbl; ++i) {
                            blk = IBSString.String(4096, " ");
                            blk = IBSFile.Get(PathMF, pos, blk);
                            IBSFile.Put(DestPath + NewFileName, posDest, blk);
                            posDest = posDest + 4096L;
                            pos = pos + 4096L;
                        }
                        if (RestoBl > 0) {
                            blk = IBSString.String(RestoBl, " ");
                            blk = IBSFile.Get(PathMF, pos, blk);
                            IBSFile.Put(DestPath + NewFileName, posDest, blk);
                            pos = pos + RestoBl;
                        }
                    } else {
                        posDest = posDest + lenDati;
                        pos = pos + lenDati;
                    }

                    // Integer.parseInt throws above Integer.MAX_VALUE, so an entry that starts or
                    // spans beyond that range ends in -2 through the catch.
                    inizBl = Integer.parseInt(inizioEntry + "");
                    // The removed span is the whole entry: entry header, extra area, data and
                    // trailer. Example: dimb 0 and 1000 data bytes give 128 + 1000 + 0 + 32 =
                    // 1160.
                    dimBl = Integer.parseInt(128L + lenDati + dimb + 32 + "");

                    IBSFile.removePartOfFile(PathMF, inizBl, dimBl);

                    //decremento il countBl
                    countBl = countBl - 1L;

                    // The count is rewritten after every single removal, so a run that stops later
                    // still leaves a count that matches the entries present.
                    if (vr.equals("1.3.00")) {
                        buf = IBSString.Left((IBSString.CStr(countBl) + "      "), 6);
                        IBSFile.Put(PathMF, 131L, buf);
                    } else if (vr.equals("1.2.00")) {
                        buf = MegaFileMKLIBF(countBl);
                        IBSFile.Put(PathMF, 115L, buf);
                    } else if (vr.equals("1.0.00")) {
                        buf = IBSString.Left((IBSString.CStr(countBl) + "  "), 2);
                        IBSFile.Put(PathMF, 89L, buf);
                    }

                    nRimossi = nRimossi + 1L;

                    // Outside "all" mode only the first matching entry is removed.
                    if (!NameFileToRemove.equals("all")) {
                        break;
                    }
                    posDest = posDest + lenDati;
                    // The entry that followed the removed one now begins at k + 1.
                    pos = k + 1;

                } else {
                    pos = pos + lenDati;
                    pos = pos + 32;
                    // Keeps k one before the start of the next entry, which is where a later
                    // removal restarts the walk.
                    k = pos - 1;
                }

            }
            ritorno = nRimossi;
        } catch (Exception e) {
            ritorno = -2L; // MineBase su file corrotto.. 
            e.printStackTrace();
        }
        return ritorno;
    }

    //funzioni di conversione

    /**
     * Verifica che il file ottenuto da destPath + name resti nella cartella di
     * destinazione.
     */
    private static boolean isInsideDest(String destPath, String name) throws IOException {
        // Taking the parent of destPath + "x" treats destPath as a prefix. "/tmp/out/" and
        // "/tmp/out/pre_" both give the base /tmp/out.
        File base = new File(destPath + "x").getCanonicalFile().getParentFile();
        File target = new File(destPath + name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The trailing separator keeps a sibling such as /tmp/output from passing for base
        // /tmp/out. It also rejects a name that resolves to the base itself, such as an empty
        // name. Example: destPath "/tmp/out/" with name "../a" resolves to /tmp/a and returns
        // false.
        return target.getPath().startsWith(basePath);
    }

    /**
     * MegaFileMKLIBF - codifica un numero in 4 caratteri (base 208, offset 47)
     *
     * @param value - valore da codificare
     * @return stringa di 4 caratteri
     */
    public static String MegaFileMKLIBF(Long value) throws UnsupportedEncodingException {
        // Digits are base 208, least significant first: index 0 holds units, index 1 the 208s,
        // index 2 the 43264s (208^2) and index 3 the 8998912s (208^3). A zero digit stays a space;
        // any other digit d becomes the character with code d + 47. Example: 1000 = 4*208 + 168
        // gives code 215 at index 0, '3' (code 51) at index 1 and spaces at 2 and 3.
        Long divisor = 0L;
        String result = new String("    ".getBytes(), "ASCII");

        for (int i = 3; i > 0; --i) {
            switch (i) {
                case 3:
                    divisor = 8998912L;
                    break;
                case 2:
                    divisor = 43264L;
                    break;
                case 1:
                    divisor = 208L;
                    break;
            }
            Long quotient = value / divisor;
            if (quotient > 0) {
                char ch = IBSString.Chr(quotient + 47L);

                char ff[] = result.toCharArray();
                ff[i] = ch;
                result = IBSString.toStringFromArray(ff);
            }
            value = value - (quotient * divisor);
        }

        if (value > 0) {
            char ch = (char) (value + 47L);
            char ff[] = result.toCharArray();
            ff[0] = ch;
            result = IBSString.toStringFromArray(ff);
        }
        return result;
    }

    /**
     * MegaFileCVLIBF - converte in numero i 4 caratteri codificati con
     * MegaFileMKLIBF
     *
     * @param text - testo da analizzare
     * @return valore numerico
     */
    public static Long MegaFileCVLIBF(String text) {
        Long value;
        Long digit;
        Long divisor = 0L;

        // Reverses MegaFileMKLIBF: a space counts as zero and any other character c as c - 47,
        // weighted 1, 208, 43264 and 8998912 from left to right. Example: code 215, '3', ' ', ' '
        // gives 168 + 4*208 = 1000. The text needs at least 4 characters.
        if (text.charAt(0) == ' ') {
            digit = 0L;
        } else {
            digit = (long) (text.charAt(0) - 47);
        }

        value = digit;

        for (Integer i = 2; i < 5; i++) {
            // Mid(text, 2) drops the leading character, so charAt(0) visits the original
            // characters 2, 3 and 4 in turn.
            text = IBSString.Mid(text, 2);
            switch (i) {
                case 2:
                    divisor = 208L;
                    break;
                case 3:
                    divisor = 43264L;
                    break;
                case 4:
                    divisor = 8998912L;
                    break;
            }

            if (text.charAt(0) == ' ') {
                digit = 0L;
            } else {
                digit = (text.charAt(0) - 47) * divisor;
            }

            value = value + digit;
        }
        return value;
    }

    // getters e setters dei campi.
    public String getPathMF() {
        return PathMF;
    }

    public void setPathMF(String pathMF) {
        this.PathMF = pathMF;
    }

    public Hashtable<String, Object> getDatiHeader() {
        return DatiHeader;
    }

    public void setDatiHeader(Hashtable<String, Object> datiheader) {
        this.DatiHeader = datiheader;
    }

    public String[][] getRETa() {
        return RETa;
    }

    public void setRETa(String[][] rETa) {
        RETa = rETa;
    }
}
