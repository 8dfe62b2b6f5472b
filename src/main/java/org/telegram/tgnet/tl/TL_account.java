/*
 * Groups account request and result types as TLObject subclasses that hold only public fields;
 * list fields start as empty ArrayLists and other fields keep Java defaults until set.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_account {

    public static class authorizations extends TLObject {
        public ArrayList<TLRPC.TL_authorization> authorizations = new ArrayList<>();
    }

    public static class getAuthorizations extends TLObject {
    }

    public static class resetAuthorization extends TLObject {
        public long hash;
    }

    public static class updateProfile extends TLObject {
        public int flags;
        public String first_name;
        public String last_name;
    }
}
