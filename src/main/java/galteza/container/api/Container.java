/*
 * Base sizing contract for containers; isEmpty is derived as size() == 0.
 */
package galteza.container.api;

/**
 * 容器抽象类型,也可以看作元素序列;
 */
public interface Container{	
	int size();
	int capacity();
	default boolean isEmpty() {
		return size() == 0;
	}
}
