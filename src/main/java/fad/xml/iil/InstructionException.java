/*
 * Checked exception that wraps the cause of a failed instruction run.
 */
package fad.xml.iil;

public class InstructionException extends Exception
{
    public InstructionException(Throwable cause)
    {
        super(cause);
    }
}
