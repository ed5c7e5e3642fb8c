package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * A document uploaded for account verification: passport, selfie, certificate, visa or contract.
 * verification_status 1 means checked and verified.
 */
public class VerificationDocument implements Serializable {
    private int id;
    private String name;
    private String url;
    private int verification_status;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVerification_status() {
        return verification_status;
    }
}
