/*
 * Serializable holder of one avatar string, read-only, with no setter.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class AgencyLogo implements Serializable {
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

}
