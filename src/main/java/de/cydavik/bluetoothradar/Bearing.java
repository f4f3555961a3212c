/*
 * Callers pass each strength reading, with its x/z position and a time, to record, which groups
 * readings into spots, refits a gradient over the nearby spots and keeps each fit so the next one
 * can confirm it. angle then uses the confirmed unit axis, and where and when it was confirmed, to
 * give an angle relative to a facing direction, or null once that confirmation is stale.
 */
package de.cydavik.bluetoothradar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Estimates the bearing toward a signal source: signal strengths are collected
 * at nearby spots, a gradient is fitted to their medians, and a direction is
 * confirmed once two consecutive fits agree.
 */
final class Bearing {
    /**
     * Readings closer than this to a spot's centre join that spot instead of starting a new one.
     */
    private static final double SPOT_RADIUS = 0.48;

    private static final class Spot {
        final double x;
        final double z;
        long time;
        final List<Double> strengths = new ArrayList<>();

        Spot(double x, double z) {
            this.x = x;
            this.z = z;
        }

        double median() {
            List<Double> sorted = new ArrayList<>(strengths);
            Collections.sort(sorted);
            // Averaging the two middle elements also covers even counts: sorted [1, 2, 3, 5] gives
            // (3 + 2) / 2 = 2.5.
            return (sorted.get(sorted.size() / 2) + sorted.get((sorted.size() - 1) / 2)) / 2;
        }
    }

    private final List<Spot> spots = new ArrayList<>();
    /**
     * Further readings at the spot that triggered the last fit do not refit, so standing still
     * does not refit on every reading.
     */
    private Spot lastFit;
    private double[] previous;
    private long previousTime;
    private double[] confirmed;
    private long confirmedTime;
    private double originX;
    private double originZ;

    void record(double strength, double x, double z, long now) {
        // Spots unseen for over 35 s are dropped, and at most 32 are kept by removing the
        // oldest-created one.
        spots.removeIf(spot -> now - spot.time > 35_000);
        Spot near = null;
        double best = SPOT_RADIUS;
        for (Spot spot : spots) {
            double distance = Math.hypot(x - spot.x, z - spot.z);
            if (distance < best) {
                near = spot;
                best = distance;
            }
        }
        if (near == null) {
            if (spots.size() >= 32) spots.remove(0);
            near = new Spot(x, z);
            spots.add(near);
        }
        near.time = now;
        if (near.strengths.size() == 7) near.strengths.remove(0);
        near.strengths.add(strength);
        if (near.strengths.size() < 3 || near == lastFit) return;

        List<Spot> usable = new ArrayList<>();
        for (Spot spot : spots) {
            if (spot.strengths.size() >= 3 && Math.hypot(x - spot.x, z - spot.z) < 3.2) usable.add(spot);
        }
        if (usable.size() < 6) return;
        lastFit = near;
        double[] axis = fit(usable);
        // Two unit axes with a dot product of at least 0.87 lie within about 30 degrees of each
        // other, and the two fits must be at most 18 s apart.
        if (axis != null && previous != null && now - previousTime <= 18_000
                && axis[0] * previous[0] + axis[1] * previous[1] >= 0.87) {
            confirmed = axis;
            confirmedTime = now;
            originX = x;
            originZ = z;
        } else {
            confirmed = null;
        }
        // This is stored even when null, so after a failed fit the next fit cannot confirm.
        previous = axis;
        previousTime = now;
    }

    /**
     * With axis (1, 0), facing (1, 0) gives atan2(-1, 0) = -π/2 and facing (0, 1) gives
     * atan2(0, -1) = π.
     */
    Double angle(double x, double z, double facingX, double facingZ, long now) {
        // The last verified axis is trusted only for a bounded time and distance.
        boolean valid = confirmed != null && now - confirmedTime <= 22_000L
                && !(Math.hypot(x - originX, z - originZ) > 1.15);
        if (!valid) return null;
        // Dot and cross product of axis and facing give the relative angle.
        return Math.atan2(-(confirmed[0] * facingX + confirmed[1] * facingZ),
                -confirmed[0] * facingZ + confirmed[1] * facingX);
    }

    /**
     * Fits a least-squares plane of spot medians over x and z by solving the 2x2 normal equations,
     * and returns the gradient as a unit vector toward rising strength.
     */
    private static double[] fit(List<Spot> spots) {
        int count = spots.size();
        double meanX = 0, meanZ = 0, meanStrength = 0;
        for (Spot spot : spots) {
            meanX += spot.x;
            meanZ += spot.z;
            meanStrength += spot.median();
        }
        meanX /= count;
        meanZ /= count;
        meanStrength /= count;
        double xx = 0, xz = 0, zz = 0, xs = 0, zs = 0, ss = 0;
        for (Spot spot : spots) {
            double dx = spot.x - meanX;
            double dz = spot.z - meanZ;
            double ds = spot.median() - meanStrength;
            xx += dx * dx;
            xz += dx * dz;
            zz += dz * dz;
            xs += dx * ds;
            zs += dz * ds;
            ss += ds * ds;
        }
        // Smaller eigenvalue of the position scatter: how well the spots span both axes.
        double minor = (xx + zz - Math.hypot(xx - zz, 2 * xz)) / 2;
        // A positive minor eigenvalue also keeps det positive below; equal medians everywhere make
        // ss zero and give no direction.
        if (minor / count < 0.10 || ss <= 0) return null;
        double det = xx * zz - xz * xz;
        double gx = (zz * xs - xz * zs) / det;
        double gz = (xx * zs - xz * xs) / det;
        double norm = Math.hypot(gx, gz);
        double explained = gx * xs + gz * zs;
        // Residual variance over count - 3 degrees of freedom, scaled by the weakest spread,
        // estimates the gradient's error; count is at least 6 here.
        double noise = Math.sqrt(Math.max(0, ss - explained) / ((count - 3) * minor));
        if (norm < 1.5 || explained / ss < 0.57 || norm < noise * 2.4) return null;
        return new double[]{gx / norm, gz / norm};
    }
}
