package net.evvemex.ima.util;

/**
 * <p>
 * Primitive implementation of a growable character buffer.
 * </p>
 * <p>
 *
 * Typical use:
 *     CharBuffer b = new CharBuffer();
 *     b.append( itsCharacters );
 *     return b.toString();
 * </p>
 */

public class CharBuffer
{

    /** The character array hold the content */
    private char[] chars;

    /** The number of actual characters in the buffer */
    private int length;

    /**
     * Create a default sized Buffer
     */
    public CharBuffer() {
        this( 32 );
    }

    /**
     * Create an empty buffer with a given initial size.
     */
    public CharBuffer( int length ) {
        // Only zero is rejected here; a negative size fails in the array allocation.
        if( length != 0 )
            this.chars = new char[length];
        else throw new IllegalArgumentException ("Can't make an empty buffer");
    }

    /**
     * Clear content of the buffer
     */
    public void clear() {
        // Keeps the allocated array; old characters remain but lie beyond length.
        length=0;
    }

    /**
     * Get the length of the buffer
     */
    public int length() {
        return length;
    }

    /**
     * Get size
     */
    public int size() {
        // size() is the capacity, while length() is the number of characters held.
        return chars.length;
    }

    /**
     * append a CharBuffer
     */
    public void append( CharBuffer buffer ) {

        if( buffer == null )
            return;

        provideSize( this.length + buffer.length );
        // Copies only the first length characters of the other buffer, not its whole array.
        System.arraycopy( buffer.chars, 0, this.chars, this.length, buffer.length );
        this.length += buffer.length;
    }

    /**
     * append a String
     */
    public void append( String string ) {

        if( string == null )
            return;
        append( string.toCharArray() );
    }

    /**
     * append a StringBuffer
     */
    public void append( StringBuffer buffer ) {

        if( buffer == null )
            return;

        provideSize( this.length + buffer.length () );
        buffer.getChars( 0, buffer.length(), chars, this.length );
        this.length += buffer.length();
    }

    /**
     * Append a character array
     */
    public void append( char characters[] ) {

        if( characters == null )
            return;

        provideSize( this.length + characters.length );
        System.arraycopy( characters, 0, chars, this.length, characters.length );
        this.length += characters.length;
    }

    /**
     * Append a single character
     */
    public void append( char character ) {
        provideSize( this.length + 1 );
        this.chars[this.length] = character;
        this.length++;
    }

    /**
     * Return all characters in the buffer
     */
    public char[] getCharacters() {

        // When the array is exactly full, it is returned itself rather than a copy, so changes to
        // it change the buffer.
        if( this.chars.length == this.length )
            return this.chars;
        char result[] = new char[this.length];
        System.arraycopy( this.chars, 0, result, 0, this.length );
        return result;
    }

    /**
     * Return the content of the buffer as a StringBuffer
     */
    public StringBuffer toStringBuffer() {
        StringBuffer buffer = new StringBuffer( this.length );
        buffer.append( this.chars, 0, this.length );
        return buffer;
    }

    /**
     * Return the content of the buffer as a String
     */
    @Override
    public String toString() {
        return new String( this.chars, 0, this.length );
    }

    /**
     * Ensure buffer is large enough
     */
    public void provideSize( int needed ) {

        if( this.chars.length >= needed )
            return;
        // Grows to 1.5 times the needed size plus one; a full 32-char buffer receiving one more
        // char grows to (33*3>>1)+1 = 50.
        char[] tmp = new char[( needed * 3 >> 1 ) + 1];
        System.arraycopy( this.chars, 0, tmp, 0, this.length );
        this.chars = tmp;
    }
}
