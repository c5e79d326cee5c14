/*
 * Declares a get/set pair for the ClassLoader an implementor holds.
 */
package core;

public interface Class_loader_aware {

	ClassLoader class_loader();

	void class_loader(ClassLoader new_value);

}
