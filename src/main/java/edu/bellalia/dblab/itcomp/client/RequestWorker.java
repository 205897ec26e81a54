/*
 * Declares a client-side TokenObject subtype that adds no fields or methods of its own.
 */
package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.itcomp.base.TokenObject;

public class RequestWorker extends TokenObject {

}
