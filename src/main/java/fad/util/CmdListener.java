/*
 * Callbacks for output and error streams, per character and line break.
 */
package fad.util;

public interface CmdListener
{
	public void outputCharacter(char c);

	public void errorCharacter(char c);

	public void outputNewLine();

	public void errorNewLine();
}
