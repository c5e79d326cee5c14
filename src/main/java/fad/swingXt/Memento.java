package fad.swingXt;

/**
 * An interface for creating and exchanging Übermittlungsobjekte.
 *
 * */
public interface Memento {

        Memento createChild(String type);

        /**
         * Removes a child with a specific type.
         */
        void remove(String type);

        /**
         * Removes the specific child with
         * a specific type and id.
         */
        void removeChild(String type, String id);

        void removeChild(String url);

        String getId();

        /**
         * Creates a child with a certain
         * type and id.
         */
        Memento createChild(String type, String id);

        /**
         * Returns the child for a string(ID or type)
         */
        Memento getChild(String idOrType);

        /**
         * Returns the child for a string (ID or type)
         * Whereas if boolean param is true and child "not exist"-> create
         */
        Memento getChild(String idOrType, boolean creat);

        Memento getChildById(String id);


        Memento getChildById(String id, boolean creat);

        /**
         * Returns the type of this memento.
         */
        String getType();

        /**
         * Returns an array with all the mementos
         * contained in this Memento.
         */
        Memento[] getChildMemento();

        /**
         * Returns the specific memento
         * with a given type and id.
         */
        Memento getChildById(String type, String id);

        Memento getChildById(String type, String id, boolean creat);

        /**
         * Associates a String value with a specific key.
         */
        void putString(String key, String value);

        /**
         * Return the String associated with the
         * key key.
         */
        String getString(String key);

        /**
         * Associates a Integer value with a specific key.
         */
        void putInteger(String key, int value);

        void putLong(String key, long value);

        /**
         * Returns the Integer associated with the key.
         */
        Integer getInteger(String key);

        Integer getInteger(String key, Integer defaultValue);

        /**
         * Associates a Float value with a specific key.
         */
        void putFloat(String key, float value);

        /**
         * Returns the Float associated with the key.
         */
        Float getFloat(String key);

        /**
         * Associates a Boolean value with a specific key.
         */
        void putBoolean(String key, boolean value);

        /**
         * Returns the Boolean value associated with the key.
         */
        Boolean getBoolean(String key);

        Long getLong(String key);

        /**
         * Associates a Double value with a specific key.
         */
        void putDouble(String key, double value);

        /**
         * Returns the Double value associated with the key.
         */
        Double getDouble(String key);

}
