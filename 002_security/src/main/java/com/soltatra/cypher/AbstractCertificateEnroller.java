package com.soltatra.cypher;

/**
 * Base class of the enrollers that reach a certificate authority in another process.
 */
public abstract class AbstractCertificateEnroller implements CertificateEnroller {
}
