/*
 * Abstract base for stream compressors. Subclasses implement Encode, Decode and Destroy. The base
 * class supplies status codes and their messages, integer division helpers, conversions between
 * signed bytes and 0..255 values, and a shared aux24 register that BL4 and WL2 split into bytes or
 * 16-bit words and then rebuild. FStatus is static, so one status value is shared by every
 * instance.
 */
package ima.sync.Encrypt;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Vorlage Class fuer <b> Lzw </b> 
 * 
 * Zwei Methoden
 		<table cols=2><td> Encode(InWorkstream, OutWorkstream)
 	<td> Decode(InWorkstream, OutWorkstream)
 	</table>
 */
abstract public class Compressor 
{
  
  /**
   * Status codes read by StatusToStr; erError and any unknown value both map to rsLzwError.
   */
  public static final short erOK = 0;
  public static final short erError = 1;
  public static final short erMemory = 2;
  public static final short erParams = 3;
  public static final short erInput = 4;
  public static final short erIO = 5;
  
  public static final String rsLzwOk = "OK";
  public static final String rsLzwError = "Unbekannter Fehler";
  public static final String rsLzwMemory = "Zu wenig Arbeitsspeicher";
  public static final String rsLzwParams = "Ung\u00fcltige Parameter";
  public static final String rsLzwInput = "Ung\u00fcltige Daten (defektes Archiv)";
  public static final String rsLzwIO = "I/O Fehler";

  abstract public boolean Encode(InputStream InWorkstream, OutputStream OutWorkstream);
  
  abstract public boolean Decode(InputStream InWorkstream, OutputStream OutWorkstream);
  
  abstract public void Destroy();  
  
  // Stellt sicher, dass immer ein int heraus kommt
  public static int div(int a, int b){
    // Subtracting the remainder first makes the dividend an exact multiple of b, so the result
    // truncates toward zero, e.g. div(-7, 2): -7 % 2 = -1, then -6 / 2 = -3; b of zero throws
    // ArithmeticException.
    return (a - a % b) / b;
  }
  
  public static long div(long a, long b){
    return (a - a % b) / b;
  }
  
  public static int div(short a, short b){
    return (a - a % b) / b;
  }

  public short GetShortLow(long val){
    // val minus 256 times the quotient leaves the remainder, e.g. 300 gives div 1 and 300 - 256 =
    // 44.
    return (short) ( val - (short) div (val, 256) * 256);
  }
  
  public short GetShortHigh(long val){
    return (short) div(val, 256);
  }
  
  public static int trunc(long a){
    // Narrows to int by keeping the low 32 bits; the zero branch gives the same result as the
    // cast.
    return (a == 0)? 0 : (int) a;
  }
  
  // Auxiliary buffer
  protected long aux24;
  
  // Long -> Bytes, nimmt uebergebenen Byte auf und return kompletten Buffer
  protected char[] BL4(int No, char Val){
	// Splits aux24 into four bytes, lowest first, replaces byte No (1-based) with Val, then
	// rebuilds aux24 so later calls see the change.
	char[] buf = new char[4];
	if (aux24 == 0) {
		buf[0] = 0;
		buf[1] = 0;
		buf[2] = 0;
		buf[3] = 0;
	  } else {
		  try{
			  // Each byte is a shifted value minus that value with its low 8 bits cleared, e.g.
			  // aux24 0x1234 gives buf[0] 0x34 and buf[1] 0x12.
			  buf[0] = (char) ((aux24) - (trunc(aux24 >> 8) << 8));
			  buf[1] = (char) ((trunc(aux24 >> 8)) - (trunc(aux24 >> 8 >> 8) << 8));
			  buf[2] = (char) ((trunc(aux24 >> 8 >> 8)) - (trunc(aux24 >> 8 >> 8 >> 8) << 8));
			  buf[3] = (char) (trunc(aux24 >> 8 >> 8 >> 8));
		  } catch (Exception e){
			  buf[0] = 0;;
			  buf[1] = 0;
			  buf[2] = 0;
			  buf[3] = 0;
		  }
    }
	// A Val of 0 means no replacement, so this method cannot write a zero byte into a slot.
	if(Val != 0)
		buf[No - 1] = Val;
    
    aux24 = ((short) buf[0] + ((short) buf[1]<<8) + ((short) buf[2]<<8<<8) + ((short) buf[3]<<8<<8<<8) );
    return buf;          
  }
	
  // Long -> 2Word, nimmt uebergebenen Byte auf und return kompletten Buffer
  protected short[] WL2(int No, short Val){
	// Splits aux24 into a high word in buf[0] and a low word in buf[1]; here No is 0-based and a
	// Val of -1 means no replacement.
	short buf[] = new short[2];
	if (aux24 == 0) {
		buf[0] = 0;
		buf[1] = 0;
    } else {
  // Long -> 2 Words
    	try {
    		buf[0] = (short) trunc(aux24 >> 16);
			buf[1] = (short) (aux24 - (trunc(aux24 >> 16)<<16));
		} catch (Exception e) {
			buf[0] = 0;
			buf[1] = 0;
		}
    }
    if(Val != -1)
      buf[No] = Val; // Val aus Long ersetzten im Array
    
    // The low word is masked with 0xFFFF so a negative short is not sign-extended into the high
    // half.
    aux24 = ((buf[1] & 0xFFFF) + (buf[0]<<16));
    return buf;
  }
  
  /**
   * Wandlung zwischen byte und short
   *
   * byte -> short (0..255)
   * Short -> byte
   */
  
  protected static short[] pBuffer(byte[] buff){
      // Maps signed bytes to 0..255, e.g. -1 becomes 256 + -1 = 255.
      short[] tempBuff = new short[buff.length];
	  for(int i = 0; i < buff.length; i++){
		  if(buff[i] >= 0)	  
			tempBuff[i] = buff[i];
		  else
			tempBuff[i] = (short) (256 + buff[i]);
	  }
	  return tempBuff;
  }
  
  protected static Short[] PBuffer(byte[] buff){
	 Short[] tempBuff = new Short[buff.length];
	  for(int i = 0; i < buff.length; i++){
		  if(buff[i] >= 0)	  
			tempBuff[i] = (short) buff[i];
		  else
			tempBuff[i] = (short) (256 + buff[i]);
	  }
	  return tempBuff;
  }
  
  protected static byte[] pBuffer(Short[] buff){
	 byte []tempBuff = new byte[buff.length];
	  for(int i = 0; i < buff.length; i++)
		  tempBuff[i] = buff[i].byteValue();
	  return tempBuff;
  }
  
  protected static long Longint(long val){
    long tempVal;

    tempVal = val;
    
    // Wraps val into the signed 32-bit range, e.g. 3000000000: multer 1 is odd, 3000000000 %
    // 2147483648 = 852516352, minus 2147483648 gives -1294967296, the same as (int) 3000000000.
    long multer = div(val, 2147483648L);
    if(val > 0){
      if(multer % 2 == 0)
        tempVal = (val % 2147483648L);
      else
        tempVal = (val % 2147483648L) - 2147483648L;
    }else if(val < 0){
      if(multer % 2 == 0)
        tempVal = (val % 2147483648L);
      else
        tempVal = (val % 2147483648L) + 2147483648L;
    }
    return tempVal;
  }
  
  public static boolean LongBool(Object obj[])
  {
    // True only for a non-empty array; a null array throws NullPointerException.
    if(obj.length == 0)
      return false;
    return true;
  }
    
  public static boolean LongBool(byte obj[])
  {
    if(obj.length == 0)
      return false;
      return true;
  }
  
  // If iCount is longer then obj.length, then max obj.length done.
  public static void FillChar(Object[] obj, int iCount, Object oFillwith)
  {
      // A negative iCount makes the start exceed the end, and Arrays.fill throws
      // IllegalArgumentException.
      Arrays.fill(obj,0,Math.min(iCount,obj.length), oFillwith);
  }
  
  // Aktueller Status (erOK ... erIO)
  public static short FStatus = erOK;
  
  // String wird je nach entsprechendem Status in der obere Liste bestimmt
  public String StatusToStr() {
    String Result = "";
    switch (FStatus) {
      case erOK:
        Result = rsLzwOk;
        break; 
      case erMemory:
        Result = rsLzwMemory;
        break;
      case erParams:
        Result = rsLzwParams;
        break;
      case erInput:
        Result = rsLzwInput;
        break;
      case erIO:
        Result = rsLzwIO;
        break;
      default:
        Result = rsLzwError;       
    }
     
    return Result;
  }
}
