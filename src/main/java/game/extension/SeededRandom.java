/*
 * Generates pseudo-random numbers with a linear congruential step that keeps the seed within 31
 * bits. Every draw advances the seed first and then scales it into [0,1), and each public method
 * maps that fraction to its own range. A shared time-seeded instance is created when the class
 * loads, and setSeed makes a sequence repeat.
 */
package game.extension;

public class SeededRandom {
	
	public static void main(String[] args)
	{
		int mask = 0x7fffffff;
		// Masking drops the sign bit, so the printed seed is never negative.
		int seed = (int)(System.currentTimeMillis() & mask);

		System.out.println("randomseed:" + seed);
		SeededRandom rand = new SeededRandom(seed);
		// Replacing the time-based seed with a fixed one makes the ten printed values the same on
		// every run.
		seed = 1560906532;
		rand.setSeed(seed);
		for (int i=0; i<10; i++)
			System.out.println(i + ":" + rand.nextIntInRange(1,100));
	}	
	
    /**
     * Created at class load time and seeded from the clock in seconds.
     */
    private  static SeededRandom  instance = new SeededRandom();

    private int seed;
    private static int mask = 0x7fffffff;
    
    public SeededRandom()
    {
        // The clock in seconds since the epoch, truncated to int.
        this.seed = (int)(System.currentTimeMillis() / 1000L);
    }
    public SeededRandom(long seed)
    {
        // The mask keeps the low 31 bits, so a negative long still gives a non-negative seed.
        this.seed = (int)(seed & mask);
    }
    public static  SeededRandom  getInstance() 
    {    	
        return  instance;
    }

    // Linear congruential step, kept within 31 bits
    private void advanceSeed()
    {
        this.seed = (int)((this.seed * 214013L + 2531011L) & mask);
    }
    public int nextIntInRange(int min, int max)
    {
        int rand = 0;
        if ((min < 1) || (max < 1) || (min > max))
        {
            throw new RuntimeException("invalid lower:" + min + " upper:" + max);
        }
        advanceSeed();
        // After masking, the seed lies in [0, mask], and the modulo maps the value mask to 0, so
        // base is in [0,1).
        double base = (double)(this.seed % mask)/ mask;
        int range = max - min + 1;
        // Base 0.5 with min 1 and max 100 gives floor(0.5*100)+1 = 51, and results span min to max
        // inclusive.
        rand = (int)(Math.floor(base * range) + min);
        return rand;
    }
    public void setSeed(int seed)
    {
        // This stores the value unmasked, unlike the long constructor; the next advanceSeed masks
        // it back into 31 bits.
        this.seed = seed;
    }
    public int getSeed()
    {
        return this.seed;
    }
    public int nextIntBelow(int upper)
    {
        if (upper < 1)
        {
            throw new RuntimeException("invalid upper:" + upper);
        }
        advanceSeed();
        // Because of the +1, the result lies from 1 to upper inclusive; upper 6 with a fraction of
        // 0.9 gives floor(5.4)+1 = 6.
        return (int)(Math.floor((this.seed%mask) / (double)mask * upper) + 1.0D);
    }
    public float nextFloat()
    {
        advanceSeed();
        return (float)((double)(this.seed % mask) / mask);
    }


}
