/*
 * Guard helpers that check an argument or state and throw a standard exception whose message is
 * String.format(template, args). The non-void ones return the checked value, so calls can be
 * chained inline. Each overload without a template passes an empty one, which gives an empty
 * message.
 */
package galteza.core;

import java.util.Collection;

import galteza.text.Strings;

/**
 * 有关语句断言辅助方法(notNull/instance(of))
 */
@SuppressWarnings("all")
public class Assert {
	
    public static <ObjType> ObjType notNull(ObjType obj,String template, Object...args) {
        if(obj == null) {
            throw new NullPointerException(String.format(template, args));
        }
        return obj;
    }
    public static <ObjType> ObjType notNull(ObjType obj) {
        return notNull(obj, "");
    }
    /**
     * Null fails with NullPointerException; a value rejected by Strings.isNullOrEmpty fails with
     * IllegalArgumentException instead.
     */
    public static <CharsType extends CharSequence > CharsType notBlank(CharsType cs,String template, Object...args) {
        if (cs == null) {
            throw new NullPointerException(String.format(template, args));
        }
        if (Strings.isNullOrEmpty(cs)) {
            throw new IllegalArgumentException(String.format(template, args));
        }
        return cs;        
    }
    public static <CharsType extends CharSequence> CharsType notBlank(CharsType cs) {
        return notBlank(cs, "");
    }
    
    public static void validArg(boolean expression,String template, Object...args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(template, args));
        }        
    }
    public static void validArg(boolean expression) {
        validArg(expression, "");
    }
    /**
     * Same check and exception as validArg.
     */
    public static void isTrue(boolean expression,String template, Object...args) {
        if(!expression) {
            throw new IllegalArgumentException(String.format(template, args));
        }
    }
    /**
     * Throws IllegalStateException, for conditions on object state rather than on arguments.
     */
    public static void validState(boolean expression,String template, Object...args) {
        if(!expression) {
            throw new IllegalStateException(String.format(template,args));            
        }
    }
    public static void validState(boolean expression) {
        validState(expression, "");
    }
    
    //index 
    public static int validIndex(int index,int size,String template,Object...args) {
        // The valid range is 0 to size-1: with size 3, indexes 0, 1 and 2 pass, while 3 or -1
        // throw IndexOutOfBoundsException. The non-short-circuit | evaluates both comparisons,
        // which gives the same result here.
        if(index<0 | index>=size) {
            throw new IndexOutOfBoundsException(invalidIndexMessage(index, size, template, args));
        }
        return index;
    }
    public static int validIndex(int index,int size) {
        return validIndex(index, size, "");
    }
    /**
     * Builds the message with the template text as prefix: for template T, index -1 gives "T (-1)
     * must not be negative", and index 5 with size 3 gives "T (5) must be less than size (3)".
     */
    private static String invalidIndexMessage(int index,int size,String format,Object...args) {
    	if (index < 0) {
    	    return String.format("%s (%s) must not be negative", format, index, size);
    	}
    	// Reached only when index >= size; a negative size turns the report into an
    	// IllegalArgumentException instead of an index error.
    	if (size < 0) {
    		throw new IllegalArgumentException( "size must not be negative " + size );
    	}
    	return String.format("%s (%s) must be less than size (%s)", format, index, size);
    }
    //array
    public static <T> T[] validIndex(T[] array,int index,String template,Object...args) {
        // A null array fails with NullPointerException and an empty message before its length is
        // read.
        notNull(array);
        validIndex(index, array.length, template, args);
        return array;
    }
    public static <ArrayType> ArrayType[] validIndex(ArrayType[] array,int index) {
        return validIndex(array,index, "");
    }
    
    //List
    public static <CollectionType extends Collection <?>> CollectionType validIndex(CollectionType collection,int index,String template,Object...args) {
        // Checks against collection.size(); a null collection fails in notNull first.
        validIndex(index, notNull(collection).size(), template, args);
        return collection;
    }
    public static <CollectionType extends Collection<?>> CollectionType validIndex(CollectionType list,int index) {
        return validIndex(list, index, "");
    }
    
    //pos@String
    public static <CharsType extends CharSequence> CharsType validIndex(CharsType chars,int index,String template,Object...args) {
        // Checks against chars.length(), with the same null handling as the collection form.
        validIndex(index, notNull(chars).length(), template, args);
        return chars;
    }
    public static <CharsType extends CharSequence> CharsType validIndex(CharsType chars,int index) {
        return validIndex(chars, index, "", new Object[] {});
    }
    
    public static <ObjType> ObjType instanceOf(Class<? super ObjType> klazz,ObjType obj,String template,Object...args) {
        // A null klazz throws NullPointerException. A null obj is never an instance, so it throws
        // IllegalArgumentException.
        boolean flag = notNull(klazz) !=null && !klazz.isInstance(obj);
        if(flag) {
            throw new IllegalArgumentException(String.format(template, args));
        }
        return obj;
    }
    public static <ObjType> ObjType instanceOf(Class<? super ObjType> klazz,ObjType obj) {
        return instanceOf(klazz, obj, "");
    }    
    
}
