/*
 * One top-chart tile: its name and artwork string, both fixed at construction, with getters only,
 * so it never changes.
 */
package com.pelnotra.musicana.models;

public class TopChartsModel {

    private String chartName;
    private String artwork;

    public TopChartsModel(String chartName, String artwork) {
        this.chartName = chartName;
        this.artwork = artwork;
    }

    public String getChartName() {
        return chartName;
    }

    public String getArtwork() {
        return artwork;
    }
}
