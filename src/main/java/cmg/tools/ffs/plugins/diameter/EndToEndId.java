package cmg.tools.ffs.plugins.diameter;

import java.util.concurrent.atomic.AtomicInteger;

/**
<pre>
 *  Description of hop-by-hop and end-to-end identifier from the RFC
 * 
 *   Hop-by-Hop Identifier
 * 
 *     The Hop-by-Hop Identifier is an unsigned 32-bit integer field (in
 *     network byte order) and aids in matching requests and replies.  The
 *     sender MUST ensure that the Identifier is unique on a hop-by-hop
 *     connection for the duration of a request's lifetime (answer not
 *     received yet or not sent).  A non-unique Hop-by-Hop Identifier on a
 *     hop-by-hop connection where an answer message has already been
 *     received (and forwarded to the access device if necessary) is
 *     allowed if 2^31 seconds (~68 years) have elapsed since it was last
 *     used.
 * 
 *     Upon connection startup, one may want to initialize the Hop-by-Hop
 *     Identifier to a random value.  The requirement for unique
 *     identifiers is satisfied by ensuring the value 2^31 seconds don't
 *     pass before the Hop-by-Hop Identifier rolls over and the diameter
 *     node crashes.  One could alternatively set the high order bit to
 *     '0' and guarantee unique transaction identifiers by remembering
 *     (on stable storage) the current Identifier, and on start-up,
 *     increment it by some large number guaranteed to exceed the number
 *     of transactions that might have taken place between the last save
 *     of the Identifier and the diameter node crashing, and the
 *     subsequent restart.
 * 
 *   End-to-End Identifier
 * 
 *     The End-to-End Identifier is an unsigned 32-bit integer field (in
 *     network byte order) and is used to detect duplicate messages.
 *     Upon connection startup, the originator MAY set the high order 12
 *     bits to contain the low order 12 bits of its current time in
 *     seconds since 0000 UTC Jan 1, 1970 and the low order 20 bits to a
 *     random value.  Senders of request messages MUST insure that the
 *     End-to-End Identifier is unique during a 4 minute window.  One
 *     method to ensure uniqueness is to always increment the lower 20
 *     bits.  A random or non-unique End-to End Identifier must cause
 *     the message to be discarded.
 * 
 *     By setting the 12 most significant bits to reflect the lower 12
 *     bits of the time, an approximation of unique End-to-End Identifiers
 *     has been introduced.  The low-order 20 bits of the End-to-End
 *     Identifier must still be unique, but it is now only necessary to
 *     cycle the counter 2^20 times within a 4 minute window to ensure
 *     uniqueness.  Later discussion will describe how E2E-ID can be used
 *     to detect duplicate answers in agents.
 * 
 *     The transaction state associated with the Hop-by-Hop Identifier
 *     field MAY be removed once an answer is received with the same
 *     Hop-by-Hop Identifier value.  The E2E Identifier field Duplicate
 *     detection cache MUST be kept for at least 4 minutes.  A cache
 *     entry is created when a unique E2E Identifier is received in a
 *     request.  A cache entry is freed 4 minutes (or more) after the
 *     receipt of a corresponding answer.
 * 
</pre>
 */
public class EndToEndId {

  /** Initial end-to-end id, its high 12 bits taken from the start-up time */
  private static final int myInit = ((int) ((System.currentTimeMillis() >> 10) & 0xFFF)) << 20;
  /** The time when first id was generated */
  private static long myInitTime = System.currentTimeMillis();
  /** Last generated id */
  private static AtomicInteger myId = new AtomicInteger(myInit);

  /**
   * Returns the next end-to-end id by incrementing the last one.
   * 
   * @return the next end-to-end id
   */
  public static synchronized int get() {
    // The method is synchronized, so reading the clock and incrementing happen as one step across
    // threads.
    long now = System.currentTimeMillis();
    // The whole 32-bit value is incremented. After 2^20 calls the low 20 bits carry into the 12
    // time bits. The value is a Java int that passes from Integer.MAX_VALUE to negative, which is
    // the same bit pattern as the unsigned field.
    int newId = myId.addAndGet(1);
    // checking whether we have enough ids for 4 minutes
    if (newId == myInit && myInitTime + 240*1000 > now) {
      // Throws only when all 2^32 values have been used and the counter is back at myInit within
      // 240 s of class loading. myInitTime is never updated, so after those first 240 s this never
      // throws.
      throw new IndexOutOfBoundsException("No more unique end-to-end ids available. The next will be available in "+(myInitTime+240*1000-now)+" ms");
    }

    // A negative result is still valid: its bits read as an unsigned 32-bit identifier.
    return newId;
  }

}
