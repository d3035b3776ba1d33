// Stand-in for MSAL's MsalException (MSAL only talks to the sign-in service, which can't be had here).
package com.microsoft.identity.client.exception

/**
 * Keeps only a message; MSAL's exception also carries an error code.
 */
class MsalException(message: String) : Exception(message)
