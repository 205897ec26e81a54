package edu.bellalia.dblab.itcomp.base;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread of the AsyncSocketServer: it waits for tokens and hands
 * each to doWork, until the server shuts down and interrupts it.
 */
public abstract class TokenWorker extends Thread {

  final BlockingQueue<TokenObject> tokens = new LinkedBlockingQueue<>();

  public TokenWorker(int workerID, int threadId) {
    super("TokenWorker-" + workerID + "-" + threadId);
  }

  public abstract void doWork(TokenObject tokenObject);

  @Override
  public void run() {
    try {
      while (true) {
        doWork(tokens.take());
      }
    } catch (InterruptedException e) {
      // the server shut down
    }
  }

}
