package com.privonex.ucturbo;

/**
 * The project's MP3 encoder: MPEG-1 Layer III, constant bitrate, long blocks, no bit reservoir.
 * Interleaved PCM16 goes through the 32-band polyphase filterbank, the 18-line MDCT and alias
 * reduction; each granule is quantized with the smallest global gain whose Huffman coding fits
 * the frame, and written as whole frames (header, side info, main data).
 */
final class VdMp3Encoder {
    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** Sampling frequency index 0, 1, 2 of the MPEG-1 header. */
    private static final int[] RATES = {44100, 48000, 32000};
    /** Long-block scalefactor band starts per rate index; regions of big values end on them. */
    private static final int[][] SFB = {
            {0, 4, 8, 12, 16, 20, 24, 30, 36, 44, 52, 62, 74, 90, 110, 134, 162, 196, 238, 288, 342, 418, 576},
            {0, 4, 8, 12, 16, 20, 24, 30, 36, 42, 50, 60, 72, 88, 106, 128, 156, 190, 230, 276, 330, 384, 576},
            {0, 4, 8, 12, 16, 20, 24, 30, 36, 44, 54, 66, 82, 102, 126, 156, 194, 240, 296, 364, 448, 550, 576}};
    /** Layer III Huffman tables (ISO/IEC 11172-3 Annex B): codes and lengths by x * size + y. */
    private static final int[][] CODE = new int[17][], LEN = new int[17][];
    private static final int[] SIZE = new int[17];
    /** Escape bits of tables 16 to 23, which all use table 16's codes. */
    private static final int[] LINBITS = {1, 2, 3, 4, 6, 8, 10, 13};
    /** Count1 table A; table B is the 4-bit complement of vwxy. */
    private static final int[] QUAD_CODE = {1, 5, 4, 5, 6, 5, 4, 4, 7, 3, 6, 0, 7, 2, 3, 1};
    private static final int[] QUAD_LEN = {1, 4, 4, 5, 4, 6, 5, 6, 4, 5, 5, 6, 5, 6, 6, 6};
    /** Largest quantized value: table 23's 15 plus 13 escape bits. */
    private static final int MAX_IX = 15 + 8191;
    /** The decoder's inverse MDCT gives 9/2 of what the forward one takes in; undone here. */
    private static final double SCALE = 2.0 / 9;

    static {
        table(1, 2, "1,1,1,0", "1,3,2,3");
        table(2, 3, "1,2,1,3,1,1,3,2,0", "1,3,6,3,3,5,5,5,6");
        table(3, 3, "3,2,1,1,1,1,3,2,0", "2,2,6,3,2,5,5,5,6");
        table(5, 4, "1,2,6,5,3,1,4,4,7,5,7,1,6,1,1,0", "1,3,6,7,3,3,6,7,6,6,7,8,7,6,7,8");
        table(6, 4, "7,3,5,1,6,2,3,2,5,4,4,1,3,3,2,0", "3,3,5,7,3,2,4,5,4,4,5,6,6,5,6,7");
        table(7, 6, "1,2,10,19,16,10,3,3,7,10,5,3,11,4,13,17,8,4,12,11,18,15,11,2,7,6,9,14,3,1,6,4,5,3,2,0",
                "1,3,6,8,8,9,3,4,6,7,7,8,6,5,7,8,8,9,7,7,8,9,9,9,7,7,8,9,9,10,8,8,9,10,10,10");
        table(8, 6, "3,4,6,18,12,5,5,1,2,16,9,3,7,3,5,14,7,3,19,17,15,13,10,4,13,5,8,11,5,1,12,4,4,1,1,0",
                "2,3,6,8,8,9,3,2,4,8,8,8,6,4,6,8,8,9,8,8,8,9,9,10,8,7,8,9,10,10,9,8,9,9,11,11");
        table(9, 6, "7,5,9,14,15,7,6,4,5,5,6,7,7,6,8,8,8,5,15,6,9,10,5,1,11,7,9,6,4,1,14,4,6,2,6,0",
                "3,3,5,6,8,9,3,3,4,5,6,8,4,4,5,6,7,8,6,5,6,7,7,8,7,6,7,7,8,9,8,7,8,8,9,9");
        table(10, 8, "1,2,10,23,35,30,12,17,3,3,8,12,18,21,12,7,11,9,15,21,32,40,19,6,14,13,22,34,46,23,18,7,"
                        + "20,19,33,47,27,22,9,3,31,22,41,26,21,20,5,3,14,13,10,11,16,6,5,1,9,8,7,8,4,4,2,0",
                "1,3,6,8,9,9,9,10,3,4,6,7,8,9,8,8,6,6,7,8,9,10,9,9,7,7,8,9,10,10,9,10,"
                        + "8,8,9,10,10,10,10,10,9,9,10,10,11,11,10,11,8,8,9,10,10,10,11,11,9,8,9,10,10,11,11,11");
        table(11, 8, "3,4,10,24,34,33,21,15,5,3,4,10,32,17,11,10,11,7,13,18,30,31,20,5,25,11,19,59,27,18,12,5,"
                        + "35,33,31,58,30,16,7,5,28,26,32,19,17,15,8,14,14,12,9,13,14,9,4,1,11,4,6,6,6,3,2,0",
                "2,3,5,7,8,9,8,9,3,3,4,6,8,8,7,8,5,5,6,7,8,9,8,8,7,6,7,9,8,10,8,9,"
                        + "8,8,8,9,9,10,9,10,8,8,9,10,10,11,10,11,8,7,7,8,9,10,10,10,8,7,8,9,10,10,10,10");
        table(12, 8, "9,6,16,33,41,39,38,26,7,5,6,9,23,16,26,11,17,7,11,14,21,30,10,7,17,10,15,12,18,28,14,5,"
                        + "32,13,22,19,18,16,9,5,40,17,31,29,17,13,4,2,27,12,11,15,10,7,4,1,27,12,8,12,6,3,1,0",
                "4,3,5,7,8,9,9,9,3,3,4,5,7,7,8,8,5,4,5,6,7,8,7,8,6,5,6,6,7,8,8,8,"
                        + "7,6,7,7,8,8,8,9,8,7,8,8,8,9,8,9,8,7,7,8,8,9,9,10,9,8,8,9,9,9,9,10");
        table(16, 16, "1,5,14,44,74,63,110,93,172,149,138,242,225,195,376,17,3,4,12,20,35,62,53,47,83,75,68,119,"
                        + "201,107,207,9,15,13,23,38,67,58,103,90,161,72,127,117,110,209,206,16,45,21,39,69,64,114,99,"
                        + "87,158,140,252,212,199,387,365,26,75,36,68,65,115,101,179,164,155,264,246,226,395,382,362,"
                        + "9,66,30,59,56,102,185,173,265,142,253,232,400,388,378,445,16,111,54,52,100,184,178,160,133,"
                        + "257,244,228,217,385,366,715,10,98,48,91,88,165,157,148,261,248,407,397,372,380,889,884,8,"
                        + "85,84,81,159,156,143,260,249,427,401,392,383,727,713,708,7,154,76,73,141,131,256,245,426,"
                        + "406,394,384,735,359,710,352,11,139,129,67,125,247,233,229,219,393,743,737,720,885,882,439,"
                        + "4,243,120,118,115,227,223,396,746,742,736,721,712,706,223,436,6,202,224,222,218,216,389,"
                        + "386,381,364,888,443,707,440,437,1728,4,747,211,210,208,370,379,734,723,714,1735,883,877,"
                        + "876,3459,865,2,377,369,102,187,726,722,358,711,709,866,1734,871,3458,870,434,0,12,10,7,11,"
                        + "10,17,11,9,13,12,10,7,5,3,1,3",
                "1,4,6,8,9,9,10,10,11,11,11,12,12,12,13,9,3,4,6,7,8,9,9,9,10,10,10,11,12,11,12,8,6,6,7,8,9,9,"
                        + "10,10,11,10,11,11,11,12,12,9,8,7,8,9,9,10,10,10,11,11,12,12,12,13,13,10,9,8,9,9,10,10,11,"
                        + "11,11,12,12,12,13,13,13,9,9,8,9,9,10,11,11,12,11,12,12,13,13,13,14,10,10,9,9,10,11,11,11,"
                        + "11,12,12,12,12,13,13,14,10,10,9,10,10,11,11,11,12,12,13,13,13,13,15,15,10,10,10,10,11,11,"
                        + "11,12,12,13,13,13,13,14,14,14,10,11,10,10,11,11,12,12,13,13,13,13,14,13,14,13,11,11,11,10,"
                        + "11,12,12,12,12,13,14,14,14,15,15,14,10,12,11,11,11,12,12,13,14,14,14,14,14,14,13,14,11,12,"
                        + "12,12,12,12,13,13,13,13,15,14,14,14,14,16,11,14,12,12,12,13,13,14,14,14,16,15,15,15,17,15,"
                        + "11,13,13,11,12,14,14,13,14,14,15,16,15,17,15,14,11,9,8,8,9,9,10,10,10,11,11,11,11,11,11,11,8");
    }

    private static void table(int id, int size, String codes, String lengths) {
        String[] c = codes.split(","), l = lengths.split(",");
        CODE[id] = new int[c.length]; LEN[id] = new int[l.length]; SIZE[id] = size;
        for (int i = 0; i < c.length; i++) {
            CODE[id][i] = Integer.parseInt(c[i]);
            LEN[id][i] = Integer.parseInt(l[i]);
        }
    }

    /** The tables tried for a region: 0 (all zero), the plain ones, then 16 to 23 (table 16 with escapes). */
    private static final int[] TRIED = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 16, 17, 18, 19, 20, 21, 22, 23};

    /** Analysis window: a Kaiser-windowed sinc prototype, sign-folded per 64 taps as in the standard. */
    private static final double[] WINDOW = new double[512];
    /** Analysis matrix cos((2k + 1)(i - 16)pi/64). */
    private static final double[][] MATRIX = new double[32][64];
    /** MDCT basis with the long-block sine window folded in. */
    private static final double[][] MDCT = new double[18][36];
    private static final double[] CS = new double[8], CA = new double[8];

    static {
        // A 511-tap Kaiser-windowed sinc centred on tap 256, fitted to the standard's window
        // (within 0.2% of its peak), so the decoder's synthesis cancels the band aliasing.
        double beta = 10.7938, cutoff = 0.0089385, sum = 0;
        double[] h = new double[512];
        for (int n = 1; n < 512; n++) {
            double m = n - 256, r = m / 256.0, x = 2 * cutoff * m;
            double sinc = m == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
            h[n] = 2 * cutoff * sinc * bessel(beta * Math.sqrt(1 - r * r)) / bessel(beta);
            sum += h[n];
        }
        for (int n = 0; n < 512; n++) WINDOW[n] = h[n] / sum * ((n / 64) % 2 == 0 ? 1 : -1);
        for (int k = 0; k < 32; k++)
            for (int i = 0; i < 64; i++) MATRIX[k][i] = Math.cos((2 * k + 1) * (i - 16) * Math.PI / 64);
        for (int k = 0; k < 18; k++)
            for (int i = 0; i < 36; i++)
                MDCT[k][i] = Math.sin(Math.PI / 36 * (i + 0.5))
                        * Math.cos(Math.PI / 72 * (2 * i + 19) * (2 * k + 1));
        double[] c = {-0.6, -0.535, -0.33, -0.185, -0.095, -0.041, -0.0142, -0.0037};
        for (int i = 0; i < 8; i++) {
            CS[i] = 1 / Math.sqrt(1 + c[i] * c[i]);
            CA[i] = c[i] / Math.sqrt(1 + c[i] * c[i]);
        }
    }

    /** Modified Bessel function I0 by its power series. */
    private static double bessel(double x) {
        double sum = 1, term = 1;
        for (int k = 1; k < 50; k++) {
            term *= (x / (2 * k)) * (x / (2 * k));
            sum += term;
        }
        return sum;
    }

    private final int channels, rateIndex, bitrateIndex, outRate;
    /** Input samples per output sample; 1 when the rate is already an MPEG-1 rate. */
    private final double step;
    private double position = 1;
    private final float[] previous;
    private final float[][] pcm;
    private int pending;
    private final double[][] ring;
    private final int[] ringPos;
    /** Subband samples of the last granule per channel, the MDCT's overlap. */
    private final double[][] overlap;
    private long paddingRest;
    private boolean finished, closed;

    /**
     * Rates other than 32, 44.1 and 48 kHz are resampled linearly to the nearest MPEG-1 rate at
     * or above them (48 kHz for anything higher). kbps must be an MPEG-1 Layer III bitrate; it is
     * capped at ten bits per input sample (80 kbps for 8 kHz input), so one encode call never
     * writes more than 1.25 bytes per input frame plus 7,200, the bound VdPcmToMp3 sizes for.
     */
    VdMp3Encoder(int sampleRate, int channels, int kbps) {
        if (sampleRate < 8000 || sampleRate > 192000) throw new IllegalArgumentException("Unsupported sample rate");
        if (channels != 1 && channels != 2) throw new IllegalArgumentException("Unsupported channel count");
        int index = -1;
        for (int i = 1; i < KBPS.length; i++) if (KBPS[i] == kbps) index = i;
        if (index < 0) throw new IllegalArgumentException("Unsupported MP3 bitrate");
        while (KBPS[index] * 1000L > 10L * sampleRate && index > 1) index--;
        this.channels = channels;
        bitrateIndex = index;
        outRate = sampleRate > 44100 ? 48000 : sampleRate > 32000 ? 44100 : 32000;
        int rate = 0;
        while (RATES[rate] != outRate) rate++;
        rateIndex = rate;
        step = (double) sampleRate / outRate;
        previous = new float[channels];
        pcm = new float[channels][1152];
        ring = new double[channels][512];
        ringPos = new int[channels];
        overlap = new double[channels][32 * 18];
    }

    /**
     * Takes frames frames of interleaved samples and writes the MP3 frames completed so far into
     * out, returning their byte count. Samples short of a whole frame wait for the next call.
     */
    int encode(short[] samples, int frames, byte[] out) {
        if (closed || finished) throw new IllegalStateException("Encoder finished");
        if (frames < 0 || samples.length < frames * channels) throw new IllegalArgumentException("Short PCM block");
        int written = 0;
        if (step == 1) {
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) pcm[c][pending] = samples[f * channels + c] / 32768f;
                if (++pending == 1152) written += frame(out, written);
            }
            return written;
        }
        // Linear interpolation: position counts input samples from the previous call's last one.
        while (position < frames) {
            int i = (int) position;
            double fraction = position - i;
            for (int c = 0; c < channels; c++) {
                float a = i == 0 ? previous[c] : samples[(i - 1) * channels + c] / 32768f;
                float b = samples[i * channels + c] / 32768f;
                pcm[c][pending] = (float) (a + fraction * (b - a));
            }
            if (++pending == 1152) written += frame(out, written);
            position += step;
        }
        position -= frames;
        if (frames > 0) for (int c = 0; c < channels; c++) previous[c] = samples[(frames - 1) * channels + c] / 32768f;
        return written;
    }

    /**
     * Pads the last samples with silence, adds one silent frame that carries the filterbank's
     * delay out, and writes both; later encode calls fail.
     */
    int finish(byte[] out) {
        if (closed || finished) throw new IllegalStateException("Encoder finished");
        finished = true;
        int written = pending > 0 ? frame(out, 0) : 0;
        return written + frame(out, written);
    }

    void close() { closed = true; }

    // One frame: 1152 samples per channel in two granules of 576.
    private int frame(byte[] out, int offset) {
        for (int c = 0; c < channels; c++) java.util.Arrays.fill(pcm[c], pending, 1152, 0f);
        pending = 0;
        int perFrame = 144 * KBPS[bitrateIndex] * 1000 / outRate;
        paddingRest += 144L * KBPS[bitrateIndex] * 1000 % outRate;
        int padding = 0;
        if (paddingRest >= outRate) { paddingRest -= outRate; padding = 1; }
        int bytes = perFrame + padding;
        if (out.length - offset < bytes) throw new IllegalArgumentException("MP3 buffer too small");
        int sideBytes = channels == 1 ? 17 : 32;
        int[][][] ix = new int[2][channels][576];
        int[][][] layout = new int[2][channels][];
        int budget = (bytes - 4 - sideBytes) * 8;
        int left = 2 * channels;
        for (int gr = 0; gr < 2; gr++) {
            for (int c = 0; c < channels; c++) {
                // Bits a granule leaves unused go to the ones after it in the frame.
                int share = Math.min(4095, budget / left--);
                layout[gr][c] = quantize(granule(c, gr * 576), share, ix[gr][c]);
                budget -= layout[gr][c][0];
            }
        }
        Bits bits = new Bits(out, offset);
        // Header: sync, MPEG-1, Layer III, no CRC; bitrate, rate, padding, private bit; stereo or
        // single channel, no mode extension, not copyrighted, original, no emphasis.
        bits.put(0xFFFB, 16);
        bits.put(bitrateIndex, 4);
        bits.put(rateIndex, 2);
        bits.put(padding, 1);
        bits.put(0, 1);
        bits.put(channels == 1 ? 3 : 0, 2);
        bits.put(0, 2);
        bits.put(0, 1);
        bits.put(1, 1);
        bits.put(0, 2);
        // Side info: main data begins in this frame (no reservoir), private bits, no scalefactor
        // sharing; per granule and channel its lengths, gain, no scalefactors, long blocks, the
        // three tables and region counts, no preflag, scalefactor scale 0, the count1 table.
        bits.put(0, 9);
        bits.put(0, channels == 1 ? 5 : 3);
        bits.put(0, 4 * channels);
        for (int gr = 0; gr < 2; gr++) {
            for (int c = 0; c < channels; c++) {
                int[] l = layout[gr][c];
                bits.put(l[0], 12);
                bits.put(l[1], 9);
                bits.put(l[9], 8);
                bits.put(0, 4);
                bits.put(0, 1);
                bits.put(l[2], 5);
                bits.put(l[3], 5);
                bits.put(l[4], 5);
                bits.put(l[5], 4);
                bits.put(l[6], 3);
                bits.put(0, 1);
                bits.put(0, 1);
                bits.put(l[7], 1);
            }
        }
        for (int gr = 0; gr < 2; gr++)
            for (int c = 0; c < channels; c++) huffman(bits, ix[gr][c], layout[gr][c]);
        // Unused main data bits are zero ancillary data.
        int end = offset + bytes;
        bits.flush();
        for (int i = bits.index; i < end; i++) out[i] = 0;
        return bytes;
    }

    // 18 subband samples per band from 576 input samples, then the MDCT and alias reduction.
    private double[] granule(int c, int start) {
        double[] bands = new double[32 * 18];
        double[] x = ring[c];
        double[] y = new double[64];
        for (int t = 0; t < 18; t++) {
            int at = ringPos[c];
            for (int j = 0; j < 32; j++) {
                at = (at + 511) & 511;
                x[at] = pcm[c][start + t * 32 + j];
            }
            ringPos[c] = at;
            // x[(at + i) & 511] is the i-th newest sample.
            for (int i = 0; i < 64; i++) {
                double sum = 0;
                for (int j = i; j < 512; j += 64) sum += WINDOW[j] * x[(at + j) & 511];
                y[i] = sum;
            }
            for (int k = 0; k < 32; k++) {
                double sum = 0;
                double[] m = MATRIX[k];
                for (int i = 0; i < 64; i++) sum += m[i] * y[i];
                // Odd bands have every odd time sample inverted, undone by the decoder.
                bands[k * 18 + t] = (k & 1) == 1 && (t & 1) == 1 ? -sum : sum;
            }
        }
        double[] xr = new double[576];
        double[] last = overlap[c];
        for (int k = 0; k < 32; k++) {
            for (int line = 0; line < 18; line++) {
                double sum = 0;
                double[] basis = MDCT[line];
                for (int i = 0; i < 18; i++) sum += basis[i] * last[k * 18 + i];
                for (int i = 0; i < 18; i++) sum += basis[18 + i] * bands[k * 18 + i];
                xr[k * 18 + line] = sum * SCALE;
            }
        }
        System.arraycopy(bands, 0, last, 0, bands.length);
        for (int sb = 1; sb < 32; sb++) {
            for (int i = 0; i < 8; i++) {
                int lo = 18 * sb - 1 - i, hi = 18 * sb + i;
                double a = xr[lo], b = xr[hi];
                xr[lo] = a * CS[i] + b * CA[i];
                xr[hi] = b * CS[i] - a * CA[i];
            }
        }
        return xr;
    }

    /**
     * Quantizes xr into q with the smallest global gain whose coding fits budget bits. Returns
     * {bits, big values, table 0, 1, 2, region0 count, region1 count, count1 table, count1 end,
     * global gain}.
     */
    private int[] quantize(double[] xr, int budget, int[] q) {
        double[] x34 = new double[576];
        for (int i = 0; i < 576; i++) x34[i] = Math.pow(Math.abs(xr[i]), 0.75);
        int lo = 0, hi = 255;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int[] l = fit(xr, x34, mid, q);
            if (l != null && l[0] <= budget) hi = mid; else lo = mid + 1;
        }
        for (int g = lo; g < 256; g++) {
            int[] l = fit(xr, x34, g, q);
            if (l != null && l[0] <= budget) { l[9] = g; return l; }
        }
        throw new IllegalStateException("Granule does not fit");
    }

    private int[] fit(double[] xr, double[] x34, int g, int[] q) {
        double scale = Math.pow(2, -0.1875 * (g - 210));
        for (int i = 0; i < 576; i++) {
            double v = x34[i] * scale + 0.4054;
            if (v > MAX_IX) return null;
            q[i] = xr[i] < 0 ? -(int) v : (int) v;
        }
        return layout(q);
    }

    private int[] layout(int[] q) {
        int end = 576;
        while (end > 0 && q[end - 1] == 0) end--;
        if ((end & 1) == 1) end++;
        int start = end;
        while (start >= 4 && Math.abs(q[start - 1]) <= 1 && Math.abs(q[start - 2]) <= 1
                && Math.abs(q[start - 3]) <= 1 && Math.abs(q[start - 4]) <= 1) start -= 4;
        int a = 0, b = 0;
        for (int i = start; i < end; i += 4) {
            int v = 0, signs = 0;
            for (int j = 0; j < 4; j++) if (q[i + j] != 0) { v |= 8 >> j; signs++; }
            a += QUAD_LEN[v] + signs;
            b += 4 + signs;
        }
        int pairs = start / 2;
        // Cost prefix per table over the big value pairs.
        int[][] prefix = new int[TRIED.length][pairs + 1];
        for (int t = 0; t < TRIED.length; t++) {
            int id = TRIED[t], base = id >= 16 ? 16 : id, size = SIZE[base];
            int linbits = id >= 16 ? LINBITS[id - 16] : 0, max = id >= 16 ? 15 + (1 << linbits) - 1 : size - 1;
            for (int p = 0; p < pairs; p++) {
                int x = Math.abs(q[2 * p]), y = Math.abs(q[2 * p + 1]);
                int cost;
                if (id == 0) cost = x == 0 && y == 0 ? 0 : 1 << 20;
                else if (x > max || y > max) cost = 1 << 20;
                else {
                    int cx = Math.min(x, 15), cy = Math.min(y, 15);
                    cost = LEN[base][cx * size + cy] + (x != 0 ? 1 : 0) + (y != 0 ? 1 : 0)
                            + (linbits > 0 && cx == 15 ? linbits : 0) + (linbits > 0 && cy == 15 ? linbits : 0);
                }
                prefix[t][p + 1] = Math.min(1 << 28, prefix[t][p] + cost);
            }
        }
        int[] sfb = SFB[rateIndex];
        int[] best = null;
        for (int r0 = 0; r0 < 16; r0++) {
            for (int r1 = 0; r1 < 8 && r0 + r1 + 2 < sfb.length; r1++) {
                int e0 = Math.min(start, sfb[r0 + 1]) / 2, e1 = Math.min(start, sfb[r0 + r1 + 2]) / 2;
                int[] t0 = region(prefix, 0, e0), t1 = region(prefix, e0, e1), t2 = region(prefix, e1, pairs);
                int bits = t0[1] + t1[1] + t2[1] + Math.min(a, b);
                if (best == null || bits < best[0])
                    best = new int[] {bits, pairs, t0[0], t1[0], t2[0], r0, r1, b < a ? 1 : 0, end, 0};
            }
        }
        return best;
    }

    /** {table, bits} of the cheapest table for pairs from..to; table 0 for an empty or silent region. */
    private static int[] region(int[][] prefix, int from, int to) {
        int[] best = {0, Integer.MAX_VALUE};
        for (int t = 0; t < TRIED.length; t++) {
            int bits = prefix[t][to] - prefix[t][from];
            if (bits < best[1]) best = new int[] {TRIED[t], bits};
        }
        return best;
    }

    private void huffman(Bits bits, int[] q, int[] l) {
        int start = l[1] * 2;
        int[] sfb = SFB[rateIndex];
        int e0 = Math.min(start, sfb[l[5] + 1]), e1 = Math.min(start, sfb[l[5] + l[6] + 2]);
        for (int i = 0; i < start; i += 2) {
            int id = l[i < e0 ? 2 : i < e1 ? 3 : 4];
            if (id == 0) continue;
            int base = id >= 16 ? 16 : id, size = SIZE[base], linbits = id >= 16 ? LINBITS[id - 16] : 0;
            int x = Math.abs(q[i]), y = Math.abs(q[i + 1]);
            int cx = Math.min(x, 15), cy = Math.min(y, 15);
            bits.put(CODE[base][cx * size + cy], LEN[base][cx * size + cy]);
            if (linbits > 0 && cx == 15) bits.put(x - 15, linbits);
            if (x != 0) bits.put(q[i] < 0 ? 1 : 0, 1);
            if (linbits > 0 && cy == 15) bits.put(y - 15, linbits);
            if (y != 0) bits.put(q[i + 1] < 0 ? 1 : 0, 1);
        }
        for (int i = start; i < l[8]; i += 4) {
            int v = 0;
            for (int j = 0; j < 4; j++) if (q[i + j] != 0) v |= 8 >> j;
            if (l[7] == 1) bits.put(15 - v, 4); else bits.put(QUAD_CODE[v], QUAD_LEN[v]);
            for (int j = 0; j < 4; j++) if (q[i + j] != 0) bits.put(q[i + j] < 0 ? 1 : 0, 1);
        }
    }

    /** Big-endian bit writer into the output array. */
    private static final class Bits {
        final byte[] out;
        int index, acc, count;

        Bits(byte[] out, int index) { this.out = out; this.index = index; }

        void put(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                acc = (acc << 1) | ((value >>> i) & 1);
                if (++count == 8) { out[index++] = (byte) acc; acc = 0; count = 0; }
            }
        }

        void flush() { if (count > 0) put(0, 8 - count); }
    }
}
