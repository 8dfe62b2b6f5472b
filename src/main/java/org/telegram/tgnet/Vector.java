/*
 * Holds a generic list of objects inside one TLObject value.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class Vector extends TLObject {
    public ArrayList<Object> objects = new ArrayList<>();
}
