/*
 * Static helpers that draw bounded random ints, each call building a fresh Random from a seed
 * taken from one shared time-seeded generator.
 */
package com.torderia.utils.math;

import java.util.Random;

/**
 * 随机算法
 *
 */
public class MyRandom {

	// 只取一次时间作种子；每次调用从这里取新种子，同一毫秒内的调用不再得到相同的数
	private static final Random SEEDS = new Random(System.currentTimeMillis());

	// 获取一个1-max的随机数
	public static int getNumber(int max) {
		long seed = SEEDS.nextLong();
		Random r = new Random(seed);
		// nextInt(max + 1) yields 0..max; zeros are redrawn below, so the result falls in 1..max.
		int num = r.nextInt(max + 1);

		// 排除0，换种子重新取
		while (num == 0) {
			seed = seed + 10518;
			r.setSeed(seed);
			num = r.nextInt(max + 1);
		}

		return num;
	}
	

	// 获取一个min-max的随机数
	public static int getNumberBetween(int min, int max) {
		long seed = SEEDS.nextLong();
		Random r = new Random(seed);
		
		// Range is inclusive: for min 0 and max 2, nextInt(3) gives 0..2, then min is added.
		int num = r.nextInt(max + 1 - min) + min;
		return num;
	}

	/**
	 * Same draw from a caller-given seed, so equal arguments always return the same number.
	 */
	public static int getNumberBetween(long seed, int min, int max) {
		Random r = new Random(seed);
		int num = r.nextInt(max + 1 - min) + min;
		return num;
	}
	
	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			System.out.println(getNumberBetween(0, 2));
		}
	}

}
