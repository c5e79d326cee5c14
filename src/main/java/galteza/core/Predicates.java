/*
 * Defines its own Predicate type with negation: not and isNot wrap a predicate in NotPredicate,
 * which inverts each result, and StringPredicate holds ready-made string tests.
 */
package galteza.core;

/**
 * 谓词\断定辅助工具类,和FI无关;
 */
public class Predicates {

    public static interface Predicate<ArgType> {
        boolean apply(ArgType arg);
        default Predicate<ArgType> not(){
            return new NotPredicate<>(this);
        }
    }
    
    //operation
    public static <ArgType> Predicate<ArgType> isNot(Predicate<ArgType> original) {
        // Goes through not(), so an implementation that overrides not changes what isNot returns.
        return original.not();
    }
    
    private static class NotPredicate <ArgType> implements Predicate <ArgType> {
        final Predicate<ArgType> predicate;
        NotPredicate(final Predicate<ArgType> predicate) {
            this.predicate = predicate;
        }
        @Override
        public boolean apply(ArgType arg) {
            return !predicate.apply(arg);
        }
    }
   
    
    //string predicates
    public static  enum  StringPredicate implements Predicate<CharSequence> {
        NULL_OR_EMPTY {
            // Only null and zero length pass: " " has length 1 and gives false.
            public boolean apply(CharSequence cs) {
                return cs ==null || cs.length() ==0;
            }
        }
        ;
    }
}
