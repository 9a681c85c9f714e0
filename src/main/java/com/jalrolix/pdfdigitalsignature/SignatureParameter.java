package com.jalrolix.pdfdigitalsignature;

/**
 * What a signature states besides the signer: the reason, which the viewer shows as the signer's
 * comment.
 */
public class SignatureParameter {

    private String signerReason;

    public SignatureParameter(String reason) {
        this.signerReason = reason;
    }

    public String getSignerReason() {
        return signerReason;
    }

    public void setSignerReason(String signerReason) {
        this.signerReason = signerReason;
    }
}
