package com.dalnozo.sdk.trustnet;

/**
 * Base class of TrustNetClient service responses
 *
 */
public class TrustNetServiceResponse {
}
