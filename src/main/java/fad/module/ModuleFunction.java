/*
 * Entry object that a module runs with arguments and later closes.
 */
package fad.module;

public interface ModuleFunction 
{
	Object run_module(Object pararms);
	void close_module();
}
