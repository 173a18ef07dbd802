package com.talrato.placey;

/**
 * A collection of resource identifiers generated from the data binding framework
 * for usage on runtime. You should always refer to variables using this class.
 * i.e. BR.example
 */
public class BR {
    /**
     * Data binding uses _all to signal that every bindable property changed.
     */
    public static final int _all = 0;

}
