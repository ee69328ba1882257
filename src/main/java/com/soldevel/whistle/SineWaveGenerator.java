package com.soldevel.whistle;

public class SineWaveGenerator {
    /**
     * numSamples is the samples per period, which need not be whole. Needs numSamples > 0 and
     * buffer.length >= sampleCount. Output is unsigned 8-bit, 0 to 254.
     */
    public static byte[] fillSineWave(byte[] buffer, double numSamples, int sampleCount) {
        for (int i = 0; i < sampleCount; i++) {
            double angle = (i % numSamples) / numSamples * 6.283;
            buffer[i] = (byte) ((1.0 - Math.sin(angle)) * 127.00);
        }
        return buffer;
    }
}
