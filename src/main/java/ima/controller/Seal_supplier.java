/*
 * Lets a document report its seal and whether it has one.
 */
package ima.controller;

/**
 * Seal_supplier.
 * 
 */
public interface Seal_supplier
{
	String seal();
	boolean has_seal();
}
