/**
 * Package for the key-pair generator, digest, cipher parameter and bag attribute interfaces,
 * marked deprecated.
 */
@Deprecated
package com.soltatra.kernel.ext.security.channel.legacy.bc;
