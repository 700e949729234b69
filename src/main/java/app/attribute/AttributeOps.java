package app.attribute;

public interface AttributeOps {

    /**
     * Constant names are lower camel case, and name() returns them exactly as written.
     */
    enum Operation {

        updateAttributes,
        deleteAttributes,
    }
}
