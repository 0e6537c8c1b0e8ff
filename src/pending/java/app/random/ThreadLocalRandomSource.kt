/*
 * Random source that sends each call to the calling thread's ThreadLocalRandom. Ranges include
 * from and exclude until, and from must be less than until.
 */
package app.random

import app.platform.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : PlatformRandom() {
    override fun nextInt2(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong2(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)

    override fun currentRandom(): Random = ThreadLocalRandom.current()
}
