// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch.object.result): the address of a
// point and the places of interest near it.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

import java.util.ArrayList;
import java.util.List;

public class Geo2AddressResultObject extends BaseObject {
    public ReverseAddressResult result = new ReverseAddressResult();

    public static class ReverseAddressResult {
        public String address;
        public List<Poi> pois = new ArrayList<>();

        public static class Poi {
            public String title;
        }
    }
}
