/*
 * Reads EM .all files in order, keeping the latest sound speed profile, depth and runtime
 * absorption, and the first position record. Each side scan record whose count matches the latest
 * depth record becomes one depth/absorption point. That point's depth comes from propagating the
 * side scan range through the sound speed profile. Points are appended, or inserted in depth order
 * with -sort, into an array that grows in steps of 100. Runs of equal absorption are then
 * collapsed, and the result is printed under a one-line header.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.marine.echo.data.em.EMDepth;
import au.jalrara.marine.echo.data.em.EMFile;
import au.jalrara.marine.echo.data.em.EMPosition;
import au.jalrara.marine.echo.data.em.EMRecord;
import au.jalrara.marine.echo.data.em.EMRuntime;
import au.jalrara.marine.echo.data.em.EMSideScan;
import au.jalrara.marine.echo.data.em.EMSoundSpeedProfile;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Workspace class to tabulate a population of sidescan range
 * derived absorption profiles.
 * 
 * Usage is:
 *    java EMAbsorptionProfile [-sort] emfile_raw.all ...
 * 
 * If the -sort option is not present the values are output
 * in the order the records are encountered in the file.
 *
 */

public class EMAbsorptionProfile {
    /**
     * Depth reached by propagating the side scan range from the transducer through the sound speed
     * profile.
     */
    protected double depth_;
    protected double abs_;
    /**
     * True when the side scan and runtime absorptions round to the same tenth; for example, 7.34
     * and 7.26 both give 73.
     */
    protected boolean run_;
    
    public static void main(String[] args) {
        if (args.length==0) {
            System.out.println("Usage: EMAbsorptionProfile [-sort] emfile_raw.all ...");
            System.exit(1);
        }
        
        EMSoundSpeedProfile ssp = null;
        EMDepth depth = null;
        EMPosition position = null;
        double runAbs = 0d;
        EMAbsorptionProfile[] profile = new EMAbsorptionProfile[100];
        int entries = 0;
        boolean sort = false;
        for (String arg: args) {
            if ("-sort".equalsIgnoreCase(arg)) {
                sort = true;
                continue;
            }
            EMFile file = new EMFile(new File(arg));
            try {
                file.open();
                EMRecord record;
                while ((record = file.read()) != null) {
                    if (record instanceof EMSoundSpeedProfile) {
                        ssp = (EMSoundSpeedProfile)record;
                        continue;
                    }
                    if (record instanceof EMPosition) {
                        // Only the first position across all files is kept; it supplies the header
                        // time, latitude and longitude.
                        if (position == null) position = (EMPosition)record;
                        continue;
                    }
                    if (record instanceof EMDepth) {
                        depth = (EMDepth)record;
                        continue;
                    }
                    if (record instanceof EMRuntime) {
                        runAbs = ((EMRuntime)record).getAbsorptionCoefficient();
                        continue;
                    }
                    if (record instanceof EMSideScan) { // we need most recent depth and ssp
                        // The count match ties the side scan to the depth record of the same ping;
                        // a side scan that arrives before any profile or depth is skipped.
                        if ( ssp != null && depth!= null &&
                             depth.getCount() == ((EMSideScan)record).getCount()) {
                            EMSideScan ss = (EMSideScan)record;
                            EMAbsorptionProfile prof = new EMAbsorptionProfile(ss, depth, ssp, runAbs);
                            if (entries == profile.length) {
                                EMAbsorptionProfile[] tmp = new EMAbsorptionProfile[profile.length+100];
                                System.arraycopy(profile, 0, tmp, 0, entries);
                                profile = tmp;
                            }
                            if (sort) {
                                // Inserting at the binary-search index keeps the array sorted by
                                // depth, with equal depths placed after the existing ones.
                                int idx = find(prof, profile, 0, entries);
                                for (int i=entries; i>idx; i--) profile[i] = profile[i-1];
                                profile[idx] = prof;
                            } else {
                                profile[entries] = prof;
                            }
                            entries++;
                        }
                    }
                }
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs are adjacent entries with equal absorption, so the collapse works on either order,
        // although runs are only contiguous by depth when -sort is used.
        entries = removeDuplicates(profile, entries);

        // write the profile header followed by depth/absorption pairs
        System.out.print("( Absorption 1.01 4 ");
        if (position == null) {
            System.out.print("200001010000 0.000000 0.000000");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            NumberFormat lFormat = NumberFormat.getInstance(Locale.US);
            lFormat.setMinimumFractionDigits(6);
            lFormat.setMaximumFractionDigits(6);
            System.out.print(dateFormat.format(position.getTime()));
            System.out.print(" ");
            System.out.print(lFormat.format(position.getLatitude()));
            System.out.print(" ");
            System.out.print(lFormat.format(position.getLongitude()));
        }
        System.out.println(" -1 0 0 Reconstruct PE "+entries+" )");
        for (int i=0; i<entries; i++) {
            System.out.println(profile[i].depth_+"\t"+profile[i].abs_);
        }

    }

    /**
     * Recursive binary search over [start, end) that returns the first index whose depth is
     * greater than p's. For example, with depths 5, 10, 10, 20 and p at 10, the search goes mid 2,
     * then mid 3, then the range [2, 3), and returns 3.
     */
    protected static int find(EMAbsorptionProfile p, EMAbsorptionProfile[] profile, int start, int end) {
        if (start >= end) return start;
        if (start + 1 == end) {
            if (p.depth_ < profile[start].depth_) return start;
            return end;
        }
        int mid = (start + end) >> 1;
        if (p.depth_ < profile[mid].depth_) return find(p, profile, start, mid);
        return find(p, profile, mid, end);
    }
    /**
     * Compacts the array in place and returns the new count. For example, absorptions 1, 2, 2, 2,
     * 3 at depths 10, 20, 30, 25, 40 become 10, 20, 30, 40, with only the shallowest and deepest
     * entries of the run of 2 kept.
     */
    protected static int removeDuplicates(EMAbsorptionProfile[] profile, int entries) {
        // collapse runs of equal absorption to their shallowest and deepest entries
        if (entries == 0) return 0;
        int search = 1;
        int found = 0;
        while (search<entries && profile[search-1].abs_ != profile[search].abs_) {
            search++;
        }
        found = search; // accept the entries before the first run unconditionally
        while (search<entries) {
            found--; // the run's first entry, accepted already, is written again as its min or max
            int max, min;
            max = min = search-1;
            while (search<entries && profile[min].abs_ == profile[search].abs_) {
                if (profile[search].depth_ > profile[max].depth_) max = search;
                else if (profile[search].depth_ < profile[min].depth_) min = search;
                search++;
            }
            // min and max start at the run's first entry, so a run whose depths are all equal
            // writes that same entry twice.
            EMAbsorptionProfile shallow = profile[min], deep = profile[max];
            profile[found++] = shallow;
            profile[found++] = deep;
            while (search<entries && profile[search-1].abs_ != profile[search].abs_ ) {
                profile[found++] = profile[search++];
            }
        }

        return found;
    }
    /**
     * Starting at the transducer depth, the time left is spent layer by layer through profile
     * entries deeper than the current depth, using each entry's speed, and any time left after the
     * last entry uses the last speed. For example, starting at 5 with entries at 0, 10 and 50,
     * speeds 1500 and 1490 for the last two, and time 0.01, the result is 10 plus 0.00667 times
     * 1490, about 19.93.
     */
    public EMAbsorptionProfile(EMSideScan ss, EMDepth depth, EMSoundSpeedProfile profile, double runAbs) {
        abs_ = ss.getAbsorption();
        run_ = (int) (abs_*10 + 0.5) == (int) (runAbs*10 + 0.5);
        
        // propagate to xducer
        double range = ss.getNormalRange(); 
        double rDepth = depth.getTransducerDepth();
        double rate = depth.getSampleRate();
        double time = range / rate;
        // The loop starts at 1 because entry 0 is only ever passed over as the top of the first
        // layer.
        for (int i=1; i<profile.getNEntries(); i++) {
            double pdepth = profile.getDepth(i);
            if (rDepth < pdepth) {
                double dist = pdepth - rDepth;
                double dt = dist/profile.getSpeed(i);
                if (dt < time) {
                    rDepth = pdepth;
                    time -= dt;
                    continue;
                }
                rDepth += time * profile.getSpeed(i);
                time = 0d;
                break;
            }
        }
        if (time > 0) rDepth += time * profile.getSpeed(profile.getNEntries()-1);

        depth_ = rDepth;
    }
    
}
