/*
 * Turns a list of track points into map overlays through a MapPresenter. drawTrack clears the map
 * and the stored overlays, then splits the track into runs of consecutive points with equal
 * getSatellites values. drawSegment handles each run, drawByColor cuts it into pieces by speed
 * colour, and flushSegment hands each piece to drawRoute. Start and end markers are added last,
 * and every returned overlay is collected in overlays.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.graphics.Color;

import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackRenderer {

    public static final int colorGreen = Color.parseColor("#ff22c064");
    public static final int colorYellow = Color.parseColor("#fffff100");
    public static final int colorRed = Color.parseColor("#ffff0000");
    public static final int colorBlue = Color.parseColor("#ff51cdff");
    public static final int colorWhite = Color.parseColor("#ffffffff");
    public static final int colorGrey = Color.parseColor("#ffd5d5d5");

    /**
     * Both radii are 5dp converted to pixels. Start and end markers use markerRadius, and
     * single-point runs use lineRadius.
     */
    public static final int markerRadius = DensityUtil.dpToPx(5.0F);
    public static final int lineRadius = DensityUtil.dpToPx(5.0F);

    /**
     * Maps a sports item code to two ascending speed thresholds, which split speeds into three
     * colour bands.
     */
    private static Map<Integer, Double[]> speedThresholds = new HashMap<>();

    static {
        speedThresholds.put(2, new Double[]{1.5, 3.0});
        speedThresholds.put(1, new Double[]{4.0, 8.0});
        speedThresholds.put(3, new Double[]{5.0, 10.0});
    }

    private static int[] speedColors = new int[]{colorGreen, colorBlue, colorRed};


    /**
     * For item 2, a speed of 2.0 exceeds 1.5 but not 3.0, so i stops at 1 and the colour is blue.
     * A speed of exactly 1.5 is not above 1.5 and gives green. Any speed above both thresholds
     * ends with i equal to 2 and gives red.
     */
    public static int colorForSpeed(double speed, int sportsItem) {
        Double[] thresholds = speedThresholds.get(sportsItem);

        // the first threshold the speed does not exceed picks the color
        int i = 0;
        for (; i < thresholds.length; i++) {
            if (speed > thresholds[i]) {
                continue;
            }
            break;
        }

        return speedColors[i];
    }

    private MapPresenter presenter;

    public TrackRenderer(MapPresenter presenter) {
        this.presenter = presenter;
    }

    private List<Object> overlays = new ArrayList<>();

    public void drawTrack(List<TrackPoint> points, int sportsType) {

        // The map and the overlay list are both reset, so each call redraws the whole track.
        presenter.clear();
        overlays.clear();

        switch (points.size()) {
            case 0:
                break;
            case 1:
                // A single point gets only the END marker and no line.
                addPointMarker(points.get(0), MapPresenter.PointType.END);
                break;
            default:
                // split the track into segments wherever getSatellites() changes
                int segmentStart = 0;
                int segmentEnd = 1;
                // With satellite counts 4, 4, 7, 7, 7, points 0 to 1 are drawn when the count
                // changes at index 2, and points 2 to 4 are drawn after the loop. subList's end is
                // exclusive, so adjacent runs share no point and no line joins them.
                while (segmentEnd < points.size()) {
                    TrackPoint p1 = points.get(segmentEnd);
                    TrackPoint p2 = points.get(segmentEnd - 1);
                    if (p1.getSatellites() != p2.getSatellites()) {
                        List<TrackPoint> segmentPoints = points.subList(segmentStart, segmentEnd);
                        drawSegment(segmentPoints, sportsType);
                        segmentStart = segmentEnd;
                    }
                    segmentEnd++;
                }
                List<TrackPoint> segmentPoints = points.subList(segmentStart, segmentEnd);
                drawSegment(segmentPoints, sportsType);
                addPointMarker(points.get(0), MapPresenter.PointType.START);
                addPointMarker(points.get(points.size() - 1), MapPresenter.PointType.END);
                break;
        }
    }

    private void drawSegment(List<TrackPoint> points, int sportsType) {
        switch (points.size()) {
            case 0:
                break;
            case 1:
                // A run of one point cannot form a line, so it is shown as a MIDDLE dot.
                addPointMarker(points.get(0), MapPresenter.PointType.MIDDLE);
                break;
            default:
                drawByColor(points, sportsType);
                break;
        }
    }

    private void drawByColor(List<TrackPoint> list, int sportsType) {
        if (list == null || list.size() < 2) {
            // drawSegment calls this only with two or more points.
            throw new RuntimeException("list长度必须>=2，list = " + (list != null ? list.size() : list));
        }

        List<TrackPoint> segment = new ArrayList<>();
        segment.add(list.get(0));
        TrackPoint lastPoint = list.get(0);
        int lastColor = colorForSpeed(list.get(0).getSpeed(), sportsType);

        for (int i = 1; i < list.size(); i++) {
            TrackPoint point = list.get(i);
            int currentColor = colorForSpeed(point.getSpeed(), sportsType);
            // At a colour change, the piece so far is flushed and the new piece restarts from the
            // previous point, so consecutive pieces join. For item 1 with speeds 3, 5 and 9, the
            // first flush holds only point 0 and draws nothing. Points 0 to 1 are then drawn blue
            // and points 1 to 2 red, so each joining piece takes the colour of its later point.
            if (currentColor != lastColor) {
                flushSegment(segment, lastColor);
                segment.clear();
                segment.add(lastPoint);
            }
            segment.add(point);
            lastColor = currentColor;
            lastPoint = point;
        }

        flushSegment(segment, lastColor);
    }

    private void flushSegment(List<TrackPoint> segment, int lastColor) {
        // Pieces with fewer than two points are skipped, and pieces over 10000 points go through
        // LocationUtils.trimList first. Both presenters copy the points, so drawByColor can clear
        // the list afterwards.
        if (segment.size() >= 2) {
            if (segment.size() > 10000) {
                LocationUtils.trimList(segment);
            }
            overlays.addAll(presenter.drawRoute(lastColor, segment));
        }
    }


    private void addPointMarker(TrackPoint point, MapPresenter.PointType pointType) {
        overlays.addAll(presenter.drawPointMarker(point, pointType));
    }

}
