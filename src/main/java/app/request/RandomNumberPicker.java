package app.request;

import java.util.Random;

public class RandomNumberPicker {
    
    public static int randomFiveDigit() {
        Random rand = new Random();
        int k = 1;
        int n = 10000, N = 100000;
        int rf = 0;
        // Selection sampling with one pick. The last step, 99999, has chance 1/1, so the result is
        // always 10000 to 99999.
        for (int i = n; (i < N) && (k > 0); ++i) {
            double r = rand.nextDouble();
            if (r < ((double)k) / (N - i)) {
                --k;
                rf = i;
            }
        }
        return rf;
    }
}
