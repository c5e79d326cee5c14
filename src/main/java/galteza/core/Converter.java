/*
 * Two-way conversion: subclasses supply forward and backward, convert runs forward, and reverse
 * swaps the two through a wrapper.
 */
package galteza.core;

/**类型转换服务
 */
public abstract class Converter<A, B> {
    protected abstract B forward(A v);

    protected abstract A backward(B v);
    
    protected Converter() {
    	
    }

    public final B convert(A v) {
    	return forward(v);
    }
    
    /**
     * 反方向的转换器,首次调用时创建并缓存
     */
    public final Converter<B,A> reverse() {
    	// Created on the first call and reused afterwards. reverse().reverse() is a new wrapper
    	// around the reverse, not this object, yet it converts the same way.
    	return this.reverse == null ? (this.reverse = new ReverseConverter<A, B>(this)) : this.reverse;
    }
    
	private static final  class ReverseConverter<A,B> extends Converter<B, A> {
		final Converter<A, B> origin;
		ReverseConverter(Converter<A, B> source) {
			this.origin = source;
		}

		@Override
		protected A forward(final B v) {
			return this.origin.backward(v);
		}
		@Override
		protected B backward(final A v) {
			return this.origin.forward(v);
		}		
	}
	//function
	private final Function<A, B> f =  (A v) -> convert(v);
	public final Function<A, B> asFunction() {
		return f;
	}
	private transient Converter<B, A>  reverse;
}
