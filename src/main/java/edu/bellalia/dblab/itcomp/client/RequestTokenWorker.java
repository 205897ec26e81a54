/*
 * A client-side TokenWorker subclass that hands its worker and thread identifiers to TokenWorker
 * and overrides doWork to take a TokenObject.
 */
package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.itcomp.base.TokenObject;
import edu.bellalia.dblab.itcomp.base.TokenWorker;

public class RequestTokenWorker extends TokenWorker{

	public RequestTokenWorker(int workerID, int threadId) {
		super(workerID, threadId);
	}

	@Override
	public void doWork(TokenObject tokenObject) {

	}

}
