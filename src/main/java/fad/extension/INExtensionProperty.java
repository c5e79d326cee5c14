/*
 * Holds one configured name, declared type and raw value. For the extension type, getValue treats
 * the stored value as another extension's id and fetches that extension's object from the shared
 * manager on each read, so the object is shared only if that extension caches.
 */
package fad.extension;

/**
 * A named, typed property of an extension.
 */
public class INExtensionProperty {
    private String name;
    private Object value;
    private Class type;

    /**
     * Leaves type null, so getValue returns the raw value.
     */
    public INExtensionProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public INExtensionProperty(String name, Class type, Object value) {
        this(name, value);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        if (INExtension.class.equals(getType())) {
            String value = (String) this.value;
            return INExtensionManager.getInstance().getObject(value);
        } else {
            return this.value;
        }
    }
}
