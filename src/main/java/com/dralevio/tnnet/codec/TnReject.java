/*
 * Thrown when incoming bytes break a codec's rules (past the end, out of range, non-canonical, over
 * a cap). A DecoderException, so the network layer treats it as an ordinary decode failure.
 */
package com.dralevio.tnnet.codec;

import io.netty.handler.codec.DecoderException;

public final class TnReject extends DecoderException {
    public TnReject(String reason) { super(reason); }

    TnReject(String reason, Throwable cause) { super(reason, cause); }
}
