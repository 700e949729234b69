package app.attribute;

import java.util.List;

public interface AttributeOps {

    Operation getOperationType();

    /**
     * The attributes set by updateAttributes; null for deleteAttributes.
     */
    List getAttributes();

    /**
     * The keys removed by deleteAttributes; null for updateAttributes.
     */
    List getKeys();

    /**
     * Constant names are lower camel case, and name() returns them exactly as written.
     */
    enum Operation {

        updateAttributes,
        deleteAttributes,
    }
}
