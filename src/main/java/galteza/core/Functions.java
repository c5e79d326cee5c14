/*
 * Defines its own Function type, with the return type parameter placed before the argument type,
 * and compose, which chains two of them into one.
 */
package galteza.core;

/**
 * Function 操作方法辅助类,和Functional interface无关;
 */
public class Functions {
    
    public static interface Function<ReturnType, ArgType> {
        ReturnType apply(ArgType arg);
        boolean equals(Object other);
    }

    /**
     * f runs first and g receives its result: with f giving a string's length and g doubling it,
     * "abc" yields 3 and then 6.
     */
    public static <ReturnTypeOfG,ReturnTypeOfF,ArgTypeOfF>  Function<ReturnTypeOfG,ArgTypeOfF>  compose(Function<ReturnTypeOfG,ReturnTypeOfF> g,Function<? extends ReturnTypeOfF,ArgTypeOfF> f) {
        return new FunctionComposition<ReturnTypeOfG, ReturnTypeOfF, ArgTypeOfF>(g, f);
    }
    public static class FunctionComposition <ReturnTypeOfG,ReturnTypeOfF,ArgTypeOfF> implements Function <ReturnTypeOfG,ArgTypeOfF> {        
        private final Function<ReturnTypeOfG, ReturnTypeOfF> g;
        private final Function<? extends ReturnTypeOfF, ArgTypeOfF> f;
        FunctionComposition(Function<ReturnTypeOfG,ReturnTypeOfF> g,Function<? extends ReturnTypeOfF,ArgTypeOfF> f) {
            this.g = g;
            this.f = f;
        }
        @Override
        public ReturnTypeOfG apply(ArgTypeOfF arg) {            
            return g.apply(f.apply(arg));
        }
        /**
         * Two compositions are equal when both their g parts and their f parts are equal, so
         * equality rests on the parts' own equals.
         */
        @Override
        public boolean equals(Object other) {
            if(other instanceof FunctionComposition) {
                final FunctionComposition<?, ?,?> functionComposition = (FunctionComposition<?, ?,?>)other;
                return g.equals(functionComposition.g) && f.equals(functionComposition.f);
            }
            return false;
        }
        @Override
        public int hashCode() {
            // XOR of both hashes, so a composition and its swapped counterpart hash alike; equal
            // compositions still hash equally.
            return g.hashCode() ^ f.hashCode();
        }
    }
    
}
