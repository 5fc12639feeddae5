// Stand-in for ConvenientBanner's holder factory (com.bigkoo.convenientbanner.holder): gives the
// banner a new Holder for each page it builds.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H extends Holder<?>> {

    H createHolder();
}
