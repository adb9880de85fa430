package io.obrifen.doc.io.schema.utils;

import org.slf4j.Logger;

public class Util {

    /**
     * Checks whether the passed value (o) is of the supported class (cls). If it is not, print
     * out an info log with the methodName and return false. Else return true.
     */
    public static boolean isTypeSupported(Logger log, Object o, Class<?> cls, String methodName) {
        // isInstance also accepts subclasses and implementors of cls, not only exact class
        // matches.
        if (cls.isInstance(o)) {
            return true;
        } else {
            // An unsupported type is only logged at info level, and the caller decides how to
            // continue.
            log.info("Unsupported type from {}(): {}. Value: {}.", methodName, o.getClass()
                    .getName(), o);
            return false;
        }
    }
}
