package ima.sync.Encrypt;

import fad.util.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import managed_data.Managed_exception;

 /* LZW-Kompression als Ableitung von Compressor,
  * arbeitet mit InputStream und OutputStream.
  */
public class Lzw extends Compressor
{

	// muss gross genug sein. 4096 Bytes fuer Lzw, 2048 Integer fuer Lzw.Buffer
	public static final short cMinLzwBufSize = 0x1000; 	// Min Puffergroesse fuer Stream.read()
	/**
	 * Codes start at 9 bits and grow to at most 12: Clear 256, Eoi 257, First 258, MaxCode 4095.
	 */
	public static final short cDefLzwStart = 9;       	/* defaults */
	public static final short cDefLzwEnd = 12;
	
	// Groesster Index (32767)
	public static final short cMaxArraySize = 0x7fff;
	
	private Short localCharacter;
	private HashTable Dict; /* Dictionary */
	private short StartLen, MaxLen;
	private short Clear, Eoi, First, Code, CurLen;
	private int MaxCode, ThisMax;
	private Short InBuf[], OutBuf[];
	private short InSize, OutSize;
	private int CurBit;
	private short CurSize, CurByte;
	private short []Mask = new short[15];
	private boolean EndOfCodes, LocalBufs;
	private int Str;
	private Integer CodeTable[];
	private Integer Buffer[];
	private short BufPtr;
	private int Jammed, TableSize;
	private int NewCode,  OldCode, Character;
	protected InputStream InS;
	private OutputStream OutS;
	private long InCRC, OutCRC;
	
	
	/**
	 * LZW entpacken von InBuf nach OutBuf.
	 * Fehler werden nicht als Exception weitergegeben.
	 * @param InBuf komprimierte Daten
	 * @param OutBuf Ziel der entpackten Daten
	 * @return false beim Fehler, true wenn alles ok ist
	 */
	static public boolean DecodeStream(InputStream InBuf,
				OutputStream OutBuf) throws Managed_exception
	{
		// The CRCs are discarded here, and with Silent true an exception only yields false.
		return DecodeStream(InBuf, OutBuf, RefPass.of(0L), RefPass.of(0L), "", true);
	}
	
	/**
	 * LZW entpacken von InBuf nach OutBuf.
	 * Tritt eine Exception auf und ist Silent false, wird eine Managed_exception geworfen.
	 * @param InBuf komprimierte Daten
	 * @param OutBuf Ziel der entpackten Daten
	 * @return false beim Fehler, true wenn alles ok ist
	 */
	static public boolean DecodeStream(InputStream InBuf,
				OutputStream OutBuf,
				RefPass<Long> CRCInOut,
				RefPass<Long> CRCOutIn,
				String ErrorMsgOut,
				boolean Silent) throws Managed_exception
	{
		boolean Donne = false;
	    String Err = "Unbekannter Fehler",
	    	   ErrMsg = "";
	    Lzw 	hLZW = null;


	    try
	    {
	      // 1000 is below cMinLzwBufSize, so the constructor raises both buffers to 4096.
	      hLZW = new Lzw((short) 1000, (short) 1000);
	      try
	      {
	        // Entpacken der Daten 
	        
	        if (hLZW.Decode(InBuf, OutBuf))
	        {
	          CRCInOut.set(hLZW.GetInCRC());
	          CRCOutIn.set(hLZW.GetOutCRC());
	          ErrMsg = "";
	          Donne = true;
	        }
	        else
	          {
	        	Err = hLZW.StatusToStr();
	          }
	      }
	      finally
	      {
	        // This runs even when Decode throws, so dictionary and tables are dropped on every
	        // path.
	        hLZW.Destroy();
	        hLZW = null;
	      }
	    }
	    catch (Exception e)
	    {
	      Donne = false;
	      Err = e.getMessage();
	      if (!Donne && !Silent)
	    	  throw new Managed_exception (Err);
	    }

		return Donne;
	}


	/**
	 * LZW packen von InBuf nach OutBuf.
	 * Fehler werden nicht als Exception weitergegeben.
	 * @param InBuf Die Daten, die komprimiert werden sollen.
	 * @param OutBuf Ziel der komprimierten Daten
	 * @return false beim Fehler, true wenn alles ok ist
	 */
	static public boolean EncodeStream(InputStream InBuf,
				OutputStream OutBuf) throws Managed_exception
	{
		return EncodeStream(InBuf, OutBuf, RefPass.of(0L), RefPass.of(0L));
	}
	
	/**
	 * LZW packen von InBuf nach OutBuf, liefert die CRCs.
	 * Fehler werden nicht als Exception weitergegeben.
	 * @param InBuf Die Daten, die komprimiert werden sollen.
	 * @param OutBuf Ziel der komprimierten Daten
	 * @return false beim Fehler, true wenn alles ok ist
	 */
	static public boolean EncodeStream(InputStream InBuf,
									OutputStream OutBuf,
									RefPass<Long> CRCInOut,
									RefPass<Long> CRCOutIn ) throws Managed_exception
	{
		return EncodeStream(InBuf, OutBuf, CRCInOut, CRCOutIn, "", true);
	}
	
	
	/**
	 * LZW packen von InBuf nach OutBuf.
	 * Tritt eine Exception auf und ist Silent false, wird eine Managed_exception geworfen.
	 * @param InBuf Die Daten, die komprimiert werden sollen.
	 * @param OutBuf Ziel der komprimierten Daten
	 * @return false beim Fehler, true wenn alles ok ist
	 */
	static public boolean EncodeStream(InputStream InBuf,
										OutputStream OutBuf, 
										RefPass<Long> CRCInOut, 
										RefPass<Long> CRCOutIn, String ErrorMsgOut, 
										boolean Silent) throws Managed_exception
	{
		boolean Donne = false;
	    String Err = "Unbekannter Fehler",
	    	   ErrMsg = "";
	    Lzw 	hLZW = null;


	    try
	    {
	      hLZW = new Lzw((short) 1000, (short) 1000);
	      try
	      {
	        // Eine Komprimierung der Daten
	        
	        if (hLZW.Encode(InBuf, OutBuf))
	        {
	          CRCInOut.set(hLZW.GetInCRC());
	          CRCOutIn.set(hLZW.GetOutCRC());
	          ErrMsg = "";
	          Donne = true;
	        }
	        else
	          {
	        	Err = hLZW.StatusToStr();
	          }
	      }
	      finally
	      {
	        hLZW.Destroy();
	        hLZW = null;
	      }
	    }
	    catch (Exception e)
	    {
	      Donne = false;
	      Err = e.getMessage();
	      if (!Donne && !Silent)
	    	  throw new Managed_exception (Err);
	    }

		return Donne;
	}		

	
	/* Implements function(s) */
	
	// zwei Bytes zu einem Wort zusammensetzen
	private int MakeWord(short Tir, short Tir2)
	{
		// This keeps the low byte of each argument, e.g. (0, 0x1FF) gives 0xFF.
		return (Tir2 & 0xff) | ((Tir & 0xff) << 8);
	}
	
	/**
	 * Returns -1 for the first character, 1 once a character is consumed, and 0 on a write
	 * failure. Encode aborts only on 0.
	 */
	protected short PutNext(short c /* const */)
	{
		int Result = 0;				// logisch short
		short c2;
		
		c2 = (short) MakeWord((short) 0, 	c);
		
		// erstes Zeichen wird nur gemerkt
		if (Str == -1)
		{
			Str = c2;
			Result = -1;
		}
		else
		{
			int testh = Dict.FindMatch((short) Str, c2);    // Versuche Code im Hash-Verzeichnis zu finden

			if (testh == -1)
	        {
	          // Encoder and decoder must switch width at the same code. Changing either condition
	          // alone breaks existing archives.
	          if (Code >= ThisMax) // Codebreite erhoehen
	          {
	            if (CurLen < MaxLen)
	            {
	              if (!PutNextCode(Str, CurLen))
	                return 0;
	              CurLen++;
	              ThisMax = ThisMax << 1;
	            }
	          }
	          else
	            if (!PutNextCode(Str, CurLen)) // aktuellen Code ausgeben
	              return 0;
	          if (Code < MaxCode) // solange das Codemaximum nicht erreicht ist
	          {
	            Dict.AddPair(Code, (short) Str, c2);
	            Code++;
	          }
	          else 				// Woerterbuch voll, Clear-Code schreiben und Code neu anfangen
	          {
	            // Here CurLen already equals MaxLen, so Clear is written at the width the decoder
	            // reads.
	            if (!PutNextCode(Clear, MaxLen)) // CLEAR-Code!!!
	              return 0;
	            CurLen = StartLen;
	            ThisMax = Clear << 1;
	            Code = First;
	            Dict.ClearAll();
	          }
	          // The unmatched character starts the next string, also after a Clear.
	          Str = c2;
	        }
	        else
	        	Str = testh;
			Result = 1;
		}
		
		return (short) Result;
		
	}
	
	/**
	 * Each call delivers one byte in localCharacter. Buffer holds a decoded string reversed and is
	 * read from BufPtr down. Returns false at Eoi or on an invalid code.
	 */
	protected boolean GetNext()
	{
		int Result = 0;
		if (BufPtr > -1)
		{						// noch dekodierte Zeichen im Buffer, rueckwaerts mit BufPtr lesen
			localCharacter = GetShortLow(Buffer[BufPtr]);	    		
			BufPtr--;
			return true;
		}
		if (Jammed > -1)  		// Buffer war voll, geparkten Code weiter dekodieren
		{
			DecodeCode(Jammed); 	// aktuelle HashCode -> CodeTable
			localCharacter = GetShortLow(Buffer[BufPtr]);   	// nimmt naechsten Byte aus Buffer
			BufPtr--;
			return true;
		}
		NewCode = GetNextCode(CurLen);
		if (NewCode != Eoi) // Eoi beendet die Dekodierung
		{
			if (NewCode == Clear)
			{
				FillChar(CodeTable, TableSize << 1, 0);
				Code = First;
				CurLen = StartLen;
				ThisMax = Clear << 1;
				OldCode = GetNextCode(CurLen);
				if (OldCode == Eoi) // leere Daten
					return false;
				Character = OldCode;
				localCharacter = GetShortLow(OldCode);
				
				return true;
			}
			if (NewCode == Code) {    // Code noch nicht in der Tabelle
				// This code is not yet in the table, so its string is OldCode's string plus its
				// own first character. Character is pushed first so it comes out last.
				BufPtr++;
				Buffer[BufPtr] = Character;
				DecodeCode(OldCode);
			} else 	// DecodeCode NewCode to Buffer
			if (NewCode > Code) {  // Input Codes unvalide
				FStatus = erInput;
				return false;
			} else // DecodeCode NewCode to Buffer
				DecodeCode(NewCode);  

			Character = Buffer[BufPtr];
			localCharacter = GetShortLow(Character);

			BufPtr--;

			if (Code <= MaxCode) {
				// CodeTable[c] holds the prefix code and CodeTable[c + TableSize] the appended
				// byte, with TableSize 4096.
				CodeTable[Code] = OldCode; // im Speicher wird HashCode gelegt
				CodeTable[Code + TableSize] = Character;  // zweite Char nach der HashCode gelegt
				Code++;
				
				if (Code == ThisMax) // aktueller Codewert an Verdoppelung angelangt
					if (CurLen < MaxLen) {
						CurLen++;
						ThisMax = ThisMax << 1;
					}
			}
			OldCode = NewCode;
		} else
			return false;
			
		return true;
	}
	
	protected boolean PutNextCode(long aCode, short aLen)// short / short
	{
		boolean Result = false;
		char Tir[] = new char[4];
		
		long tmpCode = aCode;
		int  i;
		aux24 = tmpCode;
		// The code is shifted past the CurBit bits already in OutBuf[CurByte]. At most 7 + 12 = 19
		// bits, so three bytes suffice. E.g. CurBit 5, aLen 9: i = 14, two bytes are touched,
		// CurBit becomes 6.
		aux24 = aux24 << CurBit;
		i = CurBit + aLen;
		// niedrigstes Byte mit den vorhandenen Bits im aktuellen Ausgabebyte verknuepfen
		Tir = BL4(1, (char) (BL4(1, (char) 0)[0] | OutBuf[CurByte]));
	    OutBuf[CurByte] = (short) Tir[0];
	    if (i > 7)
	    {
	      if (!NextByte())
	        return Result;
	      OutBuf[CurByte] = (short) Tir[1];
	    }
	    if (i > 15)
	    {
	      if (!NextByte())
	        return Result;
	      OutBuf[CurByte] = (short) Tir[2];
	    }
	    CurBit = i % 8;
	    Result = true;
	    return Result;
	}

	protected boolean NextByte()
	{
		boolean Result = false;
		
		// A flush writes CurByte + 1 bytes, at most OutSize - 1.
		if (CurByte < OutSize - 2)
		{
			CurByte++;
			Result = true;
		} else
		if (WriteOut(OutBuf, (CurByte + 1))) // Buffer voll
		{
			// The buffer is zeroed because PutNextCode ORs into the current byte.
			FillChar(OutBuf, OutSize, (short) 0);
			CurByte = 0;
			Result = true;
		} else
			Result = false;
		return Result;
	}

	
	protected int GetNextCode(short Aux) // liest den naechsten Code mit Aux Bits aus dem Eingabepuffer
	{
		aux24 = 0;
		aux24 = 0;
		// 65535 exceeds any code, so input ending without Eoi makes GetNext set erInput.
		int Result = 65535;
		if (EndOfCodes)
			return Result;
		
		char[] Tir = new char[4];
		
		Tir = BL4(1, (char) InBuf[CurByte].shortValue());
		
		if (CurBit + Aux > 8) {
			GetNextB();
			Tir = BL4(2, (char) (Tir[2] | InBuf[CurByte]));
		}
		if (CurBit + Aux > 16) {
			GetNextB();
			Tir = BL4(3, (char) (Tir[3] | InBuf[CurByte]));
		}
		
		if (EndOfCodes)
			return Result;

		// The consumed bits are dropped and Mask[Aux] keeps Aux bits. E.g. CurBit 3, Aux 9: ((b0 |
		// b1 << 8) >> 3) & 511, then CurBit 4.
		aux24 = aux24 >> CurBit;
		
		int High = trunc(aux24 >> 16);
		short[] Words = {(short) High, (short) (aux24 - (High << 16))};
		short []tmpShort = WL2(1, (short) (Words[1] & Mask[Aux]));
		
		CurBit = (CurBit + Aux) % 8; // Zurueckschreiben Global-variabel
		
		// A code ending on a byte boundary has used the whole byte, so the next read starts on a
		// fresh one.
		if (CurBit == 0)
			GetNextB();
		Result = tmpShort[1];
		return Result;
	}
	
	protected boolean Finish()
	{
		boolean Result = true;     
		if (Str != -1)
			Result = PutNextCode(Str, CurLen);
		// The & does not short-circuit, so all three steps run even after a failure.
		Result = Result & PutNextCode(Eoi, CurLen);
		Result = Result & WriteOut(OutBuf, (CurByte + 1));
		return Result;
	}
	
	protected void GetNextB() {
		if (CurByte >= CurSize - 1) // Buffer ausgelesen, neu einlesen
		{
			CurSize = ReadIn(InSize);
			CurByte = 0;
			// Both end of stream and a read exception give 0 here.
			EndOfCodes = (CurSize == 0); // keine Daten mehr
		} else
			CurByte++;
	}
	
	/**
	 * Walks the prefix chain down to a literal, pushing bytes in reverse. Should Buffer fill, the
	 * rest of the chain is parked in Jammed.
	 */
	protected void DecodeCode (int Code) {
		
		Jammed = -1;  // -1: kein geparkter Code
		while (Code >= First)
		{
			BufPtr++;
			Buffer[BufPtr] = CodeTable[Code + TableSize];
			Code = CodeTable[Code];
			if (BufPtr == Buffer.length - 1) // jammed, Buffer voll
			{
				Jammed = Code; // HashCode wird geparkt
				return;
			}
		}
		BufPtr++;
		Buffer[BufPtr] = Code;
	}
	
	// Encode true: Zustand fuer Komprimierung, sonst fuer Dekomprimierung
	public void Reset_(boolean Encode) { 
		FStatus = erOK;
		CurByte = 0;
		CurBit = 0;
		CurSize = 0;
		EndOfCodes = false;
		CurLen = StartLen;

		// Sondercodes bestimmen
		Clear = (short) (1 << (StartLen - 1));  // 256 // "clear" Code
		Eoi = (short) (Clear + 1); // 257  // end of input Code
		First = (short) (Clear + 2); // 258 // erster freier Code
		Code = First;
		MaxCode = (short) ((1 << MaxLen) - 1);
		ThisMax = (short) (Clear << 1);
		
		if (Encode)
		{
			FillChar(OutBuf, OutSize, (short) 0);
			Str = -1;
			if (Dict == null) {
				FStatus = erError;
			} else {
				Dict.Reset();
				FStatus = Dict.GetStatus();
				if (FStatus == erOK) {
				// Every encoded stream starts with a Clear code.
				PutNextCode(Clear, CurLen);         
				}
			}
		} else 
		{
			Jammed = -1;
			BufPtr = -1;
			OldCode = 0x7fff; // 32767
			FillChar(CodeTable, TableSize << 1, 0);
		}
	}
	
	/**
	 * Mask[n] = 2^n - 1, e.g. Mask[9] = 511, Mask[12] = 4095. 15 entries cover widths up to 14.
	 */
	protected void InitMask() {
	  int I = 0, J = 0;
	  while (I < 15) {
	    Mask[I] = (short) J;
	    I++;
	    J = (J << 1) + 1;
	  }
	}

	
	protected void Initialize(short NewStartLen, short NewMaxLen, boolean DictFlag,
			boolean 						TableFlag, byte NewInBuf[], byte NewOutBuf[],
											short NewInSize, short NewOutSize) {
			// Buffers smaller than 4096 are rejected. Capping MaxLen at 12 keeps codes within
			// CodeTable and the hash index range.
			if ((!DictFlag && !TableFlag) || !LongBool(NewInBuf) || !LongBool(NewOutBuf)
					|| NewInSize < cMinLzwBufSize || NewOutSize < cMinLzwBufSize)
				FStatus = erParams;
			else
			{
				if (NewMaxLen > cDefLzwEnd) 
					NewMaxLen = cDefLzwEnd;
				StartLen = NewStartLen;
				MaxLen = NewMaxLen;
				CurLen = StartLen;
				
				Clear = (short) (1 << (StartLen - 1));
				Eoi = (short) (Clear + 1);
				First = (short) (Clear + 2);
				Code = First;
				
				MaxCode = (short) ((1 << MaxLen) - 1);
				ThisMax = (short) (Clear << 1);
				InBuf = PBuffer(NewInBuf); // byte -> Short (0..255)
				InSize = NewInSize;
				OutBuf = PBuffer(NewOutBuf);
				OutSize = NewOutSize;
				if (DictFlag) {
					try {
						Dict = new HashTable(NewStartLen, NewMaxLen);
						FStatus = Dict.GetStatus();
					} catch (Exception e) {
						FStatus = erMemory;
					}
				}
				if ((FStatus == erOK) && TableFlag) {
					TableSize = (short) (MaxCode + 1);
					CodeTable = new Integer[TableSize << 2];
					// Buffer has TableSize entries, enough for the longest string.
					Buffer = new Integer[TableSize];
					InitMask();
				}
			}
	}
	
	protected short ReadIn(short MinSize)
	{
		byte[] InTemp = new byte[MinSize];
		short Result = 0; 
		try {
			Result = (short) InS.read(InTemp, 0, MinSize);
			if (Result < 0) // Ende des Streams
				Result = 0;
			InBuf = PBuffer(InTemp);
			// Only the bytes actually read enter the CRC.
			InCRC = UpdateCRC(InCRC, InTemp, Result);
		} catch (IOException e) {
			FStatus = erIO;
			Assert.debug(e);
		}
		return Result;
	}
	
	protected long  UpdateCRC(long CRC, byte[] Buf, int Cound) 	{
	    long  CRCResult = CRC;
	    int  i;
	    short[] tmpShort = pBuffer(Buf);
	    
	    if (Cound > 0) {
	    	for (i = 0; i < Cound; i++) {
	    		// Per byte, CRC = wrap32(CRC * (22695477 + b) + 1 + b). From 0, bytes 1 then 0
	    		// give 2, then 2 * 22695477 + 1 = 45390955. A 32-bit CRC times this factor fits in
	    		// a long.
	    		CRCResult = Longint(CRCResult * (22695477 + tmpShort[i]) + 1 + tmpShort[i]);
	    	}
	    }
	    	return CRCResult;
	}
	
	protected boolean WriteOut(Short[] Buf, int Cound) {
		byte[] tmpBuf = pBuffer(Buf);
		boolean Result = false;
		try {
			OutS.write(tmpBuf, 0, Cound);
			OutCRC = UpdateCRC(OutCRC, tmpBuf, Cound);
			Result = true;
		} catch (IOException e) {
			FStatus = erIO;
			Result = false;
			Assert.debug(e);
		}
		return Result;
	}
	
	public Lzw(short BufferSize, short OutputBufferSize) {
		if (BufferSize < cMinLzwBufSize)
			BufferSize = cMinLzwBufSize;
		if (OutputBufferSize < cMinLzwBufSize)
			OutputBufferSize = cMinLzwBufSize;
		{
			Initialize(cDefLzwStart,
					cDefLzwEnd, 
					true, 
					true, 
					new byte[BufferSize], 
					new byte[OutputBufferSize],
					BufferSize, 
					OutputBufferSize);
			LocalBufs = true; // eigene Puffer, werden in Destroy freigegeben
		}
	}
	
	public Lzw(short aStartLen, short aMaxLen, 
			boolean CreateDict, boolean CreateTable,
			byte InBuf[], byte OutBuf[], 
			short InSize, short OutSize) {
        Initialize(aStartLen, aMaxLen, CreateDict, CreateTable, 
        		InBuf, OutBuf, InSize, OutSize);
		} 
	
	public void Destroy() {
		if (Dict != null) // != nil
			Dict = null;
		if (LocalBufs) {
			if (LongBool(InBuf))
				InBuf = null;
			if (LongBool(OutBuf))
				OutBuf = null;
		}
		if (LongBool(CodeTable)) CodeTable = null;
		if (LongBool(Buffer)) Buffer = null;
	}	
	
	public boolean Encode(InputStream aRdins, OutputStream aRdouts) {
		boolean Result = false;
		short I, TmpLen;
		
		InCRC = 0;
		OutCRC = 0;
		InS = aRdins;
		OutS = aRdouts;
		
		Reset_(true);
		if (FStatus == erOK)
		do {
			TmpLen = ReadIn(InSize);
			for (I = 0; I < TmpLen; I++)
			  if (PutNext(InBuf[I]) == 0)
				return Result;
		} while (TmpLen > 0);
		
		Result = (FStatus == erOK) && Finish();
		return Result;
	}
	
	public boolean Decode(InputStream aRdins, OutputStream aRdouts) {
		boolean Result=false;
		short J;
		InCRC = 0;
		OutCRC = 0;
		// Reset_ reads StartLen, MaxLen and Dict, so both streams must be set before it runs.
		InS = aRdins;
		OutS = aRdouts;
		
		Reset_(false);
		if (FStatus != erOK)
			return Result;
		// ersten Block einlesen
		CurSize = ReadIn(InSize);
		
		
	    // Empty input is reported as erIO.
	    if (CurSize == 0) {
	      FStatus = erIO;
	      return  Result;
	    }
			
		J = 0;
		Short[] tpBuf = OutBuf;
		localCharacter = null;
		while (GetNext()) {
			// tpBuf is OutBuf itself, so a full buffer is written out before J restarts at 0.
			if (J == OutSize)
			{
				if (!WriteOut(OutBuf, J))
					return Result;
				J = 0;
				tpBuf = OutBuf;
			}
			tpBuf[J] = localCharacter;
			J++;
		}
		Result = (FStatus == erOK) && WriteOut(OutBuf, J);
		return Result;
	}
	
	public long GetInCRC(){
		return InCRC;
	}	
	
	public long GetOutCRC(){
		return OutCRC;
	}
}
