/*
 * Open-addressing dictionary that maps a (prefix code, appended byte) pair to a code. Every field
 * is static, so all instances share one table, and each constructor call replaces the arrays. The
 * constructor allocates the arrays and calls Reset, which sets the hash shift and marks every
 * CodeValue slot empty with -1. FindMatch and AddPair follow the same probe sequence, so a pair
 * that was added is found again.
 */
package ima.sync.Encrypt;

public class HashTable{
/*
  Hashtabelle fuer das LZW-Woerterbuch.
  
  Der Index eines Paares (Prefix, Append) ergibt sich aus dem
  verschobenen Append-Zeichen, verknuepft (XOR) mit dem Prefix.
  Kollisionen werden durch Sondieren mit einem Offset aufgeloest.
*/
  
  public static final short cDefHashTableSize = 5021; /* Default Dictionary Size */
  
  private static short TableSize;
  private static Integer HashingShift;
  private static Integer CodeValue[];
  private static Short PrefixCode[];
  private static Character AppendCode[];
  private static short Start;
  private static short Ends;
    
  public static void ClearAll()
  {
	  // CodeValue and PrefixCode hold twice TableSize entries, while AppendCode holds only
	  // TableSize.
	  int auxForClear = TableSize << 1;
	  Lzw.FillChar(CodeValue, auxForClear , -1);
	  Lzw.FillChar(PrefixCode, auxForClear, (short) 0);
	  Lzw.FillChar(AppendCode, TableSize, (char) 0);
  }
  
  public HashTable(short Init, short End)
  {
	  HashTable.Start = Init;
	  HashTable.Ends = End;
	  HashTable.TableSize = cDefHashTableSize;
	  int auxForClear = TableSize << 1;

      CodeValue = new Integer[auxForClear];
      PrefixCode = new Short[auxForClear];
      AppendCode = new Character[TableSize];
	  Reset();
  }
  
  public void Destroy()
  {
	  int auxForClear = TableSize << 1;
	  if (Lzw.LongBool(CodeValue))
	    	CodeValue = null;
	  
	  if (Lzw.LongBool(PrefixCode))
	    	PrefixCode = null;
	  
	  if (Lzw.LongBool(AppendCode))
	    	AppendCode = null;
  }
  
  public int FindMatch(short Prefix, int Append) /* Prefix (16 Bit), Append (8 Bit) */
  {
    int Result = -1;

	// << binds tighter than ^. With Start 9 and Ends 12 the shift is 4, so Append 65 gives 1040,
	// and XOR with Prefix 258 gives 1298.
	int Index = Append << HashingShift ^ Prefix;
	int Offset;
	// Probing steps backwards by TableSize - Index and wraps by adding TableSize; slot 0 steps by
	// 1.
	if (Index == 0)
      Offset = 1;
    else
      Offset = TableSize - Index;

    do
    {
      // An empty slot (-1) ends the search, and the method returns -1 for not found.
      if (CodeValue[Index] != -1)
      {
        if ((PrefixCode[Index] == Prefix) && (AppendCode[Index] == (char) Append))
          return CodeValue[Index];
        Index -= Offset;
        if (Index < 0)
        	Index += TableSize;
      } else
        break;
    } while (true);
    return Result;
  }

  public void AddPair(short Code, short Prefix, int Append)
  {
    int Index = Append << HashingShift ^ Prefix; /* verschobenes Append XOR Prefix */
    int Offset;
    if (Index == 0)
      Offset = 1;
    else
      Offset = TableSize - Index;
      do
      {
    	  // Uses the first empty slot on the probe path and does not check for an existing equal
    	  // pair.
    	  if (CodeValue[Index] != -1)
    		  {
    		  Index -= Offset;
 	          if (Index < 0)
 	        	  Index += TableSize;
    		  }
    	  else
    	  {
            CodeValue[Index] = (int) Code;
            PrefixCode[Index] = Prefix;
            AppendCode[Index] = (char) Append;
            return;
    	  }
      } while (true);
  }

  public static void Reset()
  {
    HashingShift = Ends - Start + 1;
    HashTable.ClearAll();
  }

  public static short GetStatus()
  {
    short Result = Compressor.erOK;
    if (!(Lzw.LongBool(CodeValue) && Lzw.LongBool(PrefixCode) && Lzw.LongBool(AppendCode)))
      Result = Compressor.erMemory;
    return Result;
  }
}
/* Ende HashTable */
