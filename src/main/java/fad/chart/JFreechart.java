package fad.chart;

import fad.util.Assert;
import fad.xml.XPathHelper;
import fad.xml.dom.Document;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xml.DatasetReader;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ixrerix.jaxp.JAXP_element;

/**
 * Utility Class for using JFreeChart
 */
public class JFreechart {

    /**
     * Gets chart properties like
     * <ul>
     * <li>type: chart type</li>
     * <li>caption: caption</li>
     * <li>xaxis: x axis label</li>
     * <li>yaxis: y axis label</li>
     * <li>orientation: orientation</li>
     * <li>tooltips: tooltips(true or false)</li>
     * <li>legend: legend(true or false)</li>
     * <li>url: url support(true or false)</li>
     * </ul>
     * 
     * @param nChartSpecsElement chart properties as element
     * @return chart properties info as hash
     */

    public static HashMap getChartInfos(Element nChartSpecsElement) {

        Node node = null;
        String text = null;
        HashMap<String, Object> chartinfos = new HashMap<String, Object>();

        // chart type
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Type");
            // If no node is returned, this call throws, so the key is left out of the map. Callers
            // must therefore treat every text key as optional.
            text = node.getTextContent();
            chartinfos.put("type", text);
        } catch (Exception e) {
            System.err.println("chart error: no 'Type' node found");
        }

        // chart headline
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Caption");
            text = node.getTextContent();
            chartinfos.put("caption", text);
        } catch (Exception e) {
            System.out.println("chart info: no 'Caption' node found");
        }

        // chart x axis label
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "X-Axis");
            text = node.getTextContent();
            chartinfos.put("xaxis", text);
        } catch (Exception e) {
            System.out.println("chart info: no 'X-Axis' node found");
        }

        // chart y axis label
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Y-Axis");
            text = node.getTextContent();
            chartinfos.put("yaxis", text);
        } catch (Exception e) {
            System.out.println("chart info: no 'Y-Axis' node found");
        }

        // chart orientation
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Orientation");
            text = node.getTextContent();
            chartinfos.put("orientation", text);
        } catch (Exception e) {
            System.err.println("chart error: no 'Orientation' node found");
        }
        // chart tooltips
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Tooltips");
            // A missing node yields false rather than an absent key. So "tooltips", "legend" and
            // "url" are present whenever selection does not throw.
            Boolean tooltips = (node != null && node.getTextContent().equals("true"));
            chartinfos.put("tooltips", tooltips);
        } catch (Exception e) {
        }

        // chart legend
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Legend");
            Boolean legend = (node != null && node.getTextContent().equals("true"));
            chartinfos.put("legend", legend);
        } catch (Exception e) {
        }

        // chart url
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "URL");
            Boolean url = (node != null && node.getTextContent().equals("true"));
            chartinfos.put("url", url);
        } catch (Exception e) {
        }

        return chartinfos;
    }

    /**
     * Gets chart dimensions as hash
     * 
     * @param nChartSpecsElement node
     * @return width and height of chart
     */

    public static HashMap getChartDimensions(Element nChartSpecsElement) {
        Node node = null;
        String text = null;
        HashMap<String, Object> chartdimensions = new HashMap<String, Object>();

        // chart width
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Width");
            text = node.getTextContent();
            // Text that is not a decimal integer, such as "400px", throws here and leaves "width"
            // out of the map. The writers then fail on the null width and report it as a failed
            // write.
            chartdimensions.put("width", new Integer(text));
        } catch (Exception e) {
            System.err.println("chart error: no 'Width' node found");
        }

        // chart height
        try {
            node = XPathHelper.selectNode(nChartSpecsElement, "Height");
            text = node.getTextContent();
            chartdimensions.put("height", new Integer(text));
        } catch (Exception e) {
            System.err.println("chart error: no 'Height' node found");
        }

        return chartdimensions;
    }

    /**
     * Gets the dataset type of the given DOM
     * 
     * @param nChartSpecsElement an element with a chart dataset
     * @return the name of datasettype or null if wrong or not found
     */

    public static String getDatasetType(Element nChartSpecsElement) {
        Node node = null;
        String dataset = null;
        try {
            // Matches the first child element whose name contains "Dataset". Its element name, for
            // example "CategoryDataset", selects the builder in buildChart.
            node = XPathHelper.selectNode(nChartSpecsElement, "*[contains(name(), 'Dataset')]");
            dataset = node.getNodeName();

        } catch (Exception e) {
            // When no such child exists, dataset stays null. buildChart then swallows the
            // resulting exception and returns null.
            System.err.println("chart error: no correctly defined dataset found");
        }

        return dataset;
    }

    /**
     * Gets plot orientation
     * 
     * @param orientation a string with value Vertical or Horizontal
     * @return PlotOrientation.VERTICAL or PlotOrientation.HORIZONTAL
     */

    public static PlotOrientation getPlotOrientation(String orientation) {
        PlotOrientation plotOrientation = null;

        try {
            // Only these three spellings are recognized. Any other case mix, such as "vERTICAL",
            // takes the fallback branch below.
            if (orientation.equals("Vertical") || orientation.equals("vertical") || orientation.equals("VERTICAL")) {
                plotOrientation = PlotOrientation.VERTICAL;
            } else if (orientation.equals("Horizontal") || orientation.equals("horizontal")
                    || orientation.equals("HORIZONTAL")) {
                plotOrientation = PlotOrientation.HORIZONTAL;
            } else {
                System.err.println("chart error: wrong plot orientation '" + orientation
                        + "'given! Using 'PlotOrientation.VERTICAL'");
                plotOrientation = PlotOrientation.VERTICAL;
            }
        } catch (Exception e) {
            // Reached when orientation is null. The vertical fallback is applied in that case.
            System.err.println("chart error: no plot orientation given! Using 'PlotOrientation.VERTICAL'");
            Assert.debug(e);
            plotOrientation = PlotOrientation.VERTICAL;
        }
        return plotOrientation;
    }

    /**
     * Creates a new JFreeChart from a given DOM and some Strings
     * 
     * @param nnodeDataSet a DOM which includes a JFreeChart dataset
     * @param ctype type of the chart
     * @param ctitle head title of the chart
     * @param xaxis x axis name
     * @param yaxis y axis name
     * @param orientation orientation of chart
     * @param tooltip tooltips
     * @param legend legend
     * @param urls support of urls in diagram
     * @return diagram out of given datasets and property string
     * @throws IOException
     */

    public static JFreeChart createChartWithCategoryDS(Element nnodeDataSet, String ctype, String ctitle, String xaxis,
            String yaxis, String orientation, Boolean legend, Boolean tooltip, Boolean urls) throws IOException {
        JFreeChart chart = null;
        ByteArrayInputStream input = null;

        Node datasetNode = XPathHelper.selectNode(nnodeDataSet, "CategoryDataset");
        String datasetXml = new JAXP_element((Element) datasetNode).serialize(true);
        // transform DOM to CategoryDataset
        input = new ByteArrayInputStream(datasetXml.getBytes());
        // Closing a ByteArrayInputStream has no effect, so the reader below can still consume
        // every byte after this call.
        input.close();

        CategoryDataset catDS = DatasetReader.readCategoryDatasetFromXML(input);

        PlotOrientation plotOrientation = getPlotOrientation(orientation);

        // build chart
        try {
            if (ctype.equals("LineChart")) {
                chart = ChartFactory.createLineChart(ctitle, xaxis, yaxis, catDS, plotOrientation, legend, tooltip, urls);
            } else if (ctype.equals("BarChart")) {
                chart = ChartFactory.createBarChart(ctitle, xaxis, yaxis, catDS, plotOrientation, legend, tooltip, urls);
            } else if (ctype.equals("StackedBarChart")) {
                chart = ChartFactory.createStackedBarChart(ctitle, xaxis, yaxis, catDS, plotOrientation, legend, tooltip, urls);
            } else if (ctype.equals("AreaChart")) {
                chart = ChartFactory.createAreaChart(ctitle, xaxis, yaxis, catDS, plotOrientation, legend, tooltip, urls);
            } else if (ctype.equals("StackedAreaChart")) {
                chart = ChartFactory.createStackedAreaChart(ctitle, xaxis, yaxis, catDS, plotOrientation, legend, tooltip, urls);
            } else {
                System.err.println("chart error: Wrong Chart Type: '" + ctype
                        + "'! CategoryDataSet supports 'LineChart', 'BarChart', 'StackedBarChart', 'AreaChart' and 'StackedAreaChart'");
            }
        } catch (Exception e) {
            System.err.println("chart error: chart creation failed");
            Assert.debug(e);
        }

        // set no space between origin and start of bars
        try {
            // If ctype was not recognized, chart is still null here. The resulting exception is
            // swallowed, and null is returned to the caller.
            CategoryAxis axis = chart.getCategoryPlot().getDomainAxis();
            // Zero margins make the first and last categories touch the axis ends instead of
            // leaving a gap.
            axis.setLowerMargin(0.0);
            axis.setUpperMargin(0.0);
        } catch (Exception e) {
        }

        return chart;
    }

    /**
     * Creates a new JFreeChart from a given DOM and some Strings
     * 
     * @param nnodeDataSet a DOM which includes a JFreeChart dataset
     * @param ctype type of the chart
     * @param ctitle head title of the chart
     * @param legend legend
     * @param tooltip tooltips
     * @param urls support of urls in diagram
     * @return diagram out of given datasets and property string
     * @throws IOException
     */

    public static JFreeChart createChartWithPieDS(Element nnodeDataSet, String ctype, String ctitle, Boolean legend,
            Boolean tooltip, Boolean urls) throws IOException {
        JFreeChart chart = null;
        ByteArrayInputStream input = null;

        Node datasetNode = XPathHelper.selectNode(nnodeDataSet, "PieDataset");
        String datasetXml = new JAXP_element((Element) datasetNode).serialize(true);
        // transform DOM to PieDataset
        input = new ByteArrayInputStream(datasetXml.getBytes());
        input.close();
        PieDataset pieds;
        pieds = DatasetReader.readPieDatasetFromXML(input);

        // build chart
        try {
            if (ctype.equals("PieChart")) {
                chart = ChartFactory.createPieChart(ctitle, pieds, legend.booleanValue(), tooltip.booleanValue(),
                        urls.booleanValue());
            } else if (ctype.equals("PieChart3D")) {
                // Autounboxing here has the same effect as the booleanValue calls in the branch
                // above. A null flag throws either way and is reported as a failed creation.
                chart = ChartFactory.createPieChart3D(ctitle, pieds, legend, tooltip, urls);
                chart.setBorderVisible(false);
                // The 3D factory method is expected to produce a PiePlot3D; the cast relies on
                // that.
                PiePlot3D plot = (PiePlot3D) chart.getPlot();
                // The white background is set together with the hidden border above, so the 3D pie
                // shows no frame.
                plot.setBackgroundPaint(Color.WHITE);
            } else {
                System.err.println("chart error: Wrong Chart Type: '" + ctype
                        + "'! PieDataSet supports 'PieChart' and 'PieChart3D'");
            }
        } catch (Exception e) {
            System.err.println("chart error: chart creation failed");
            Assert.debug(e);
        }

        return chart;
    }

    /**
     * Creates a new JFreeChart from a given DOM and some Strings
     * 
     * @param nnodeDataSet a DOM which includes a JFreeChart dataset
     * @param ctype type of the chart
     * @param ctitle head title of the chart
     * @param xaxis name of x axis
     * @param yaxis name of y axis
     * @param orientation orientation of chart
     * @param legend legend
     * @param tooltip tooltips
     * @param urls support of urls in diagram
     * @return diagram out of given datasets and property string
     * @throws IOException
     */

    public static JFreeChart createChartWithXYDS(Element nnodeDataSet, String ctype, String ctitle, String xaxis,
            String yaxis, String orientation, Boolean legend, Boolean tooltip, Boolean urls) throws IOException,
            ParserConfigurationException, SAXException, XPathExpressionException {
        JFreeChart chart = null;

        // transform DOM to Document
        Node datasetNode = XPathHelper.selectNode(nnodeDataSet, "XYDataset");
        String datasets = new JAXP_element((Element) datasetNode).serialize(true);

        Document doc = new Document(datasets);

        // create XYDS
        List<fad.xml.dom.Node> series = doc.query("/*/Series");
        XYSeriesCollection xySeriesCollection = new XYSeriesCollection();

        for (int i = 0; i < series.size(); i++) {
            fad.xml.dom.Node inode = series.get(i);

            String seriesname = inode.queryValue("@name");
            XYSeries xySeries = new XYSeries(seriesname);

            // These paths start at the document root, so items are found by the series' position
            // rather than under inode. Series are taken in document order, as returned above.
            List<fad.xml.dom.Node> items = inode.query("/*/Series[" + (i + 1) + "]/Item");

            // XPath position() is 1-based, so h runs from 1 to items.size(). For example, 3 items
            // give positions 1, 2 and 3.
            for (int h = 1; h <= items.size(); h++) {
                // A Key or Value that is missing or not numeric makes parseDouble throw. Nothing
                // here catches it, so buildChart ends up returning null.
                double xvalue = Double.parseDouble(inode.queryValue("/*/Series[" + (i + 1)
                        + "]/Item[position() = " + h + "]/Key"));
                double yvalue = Double.parseDouble(inode.queryValue("/*/Series[" + (i + 1)
                        + "]/Item[position() = " + h + "]/Value"));

                // XYSeries created with only a key keeps its items sorted by x, so the input order
                // of Items does not matter.
                xySeries.add(Double.valueOf(xvalue), Double.valueOf(yvalue));
            }

            xySeriesCollection.addSeries(xySeries);
        }

        PlotOrientation plotOrientation = getPlotOrientation(orientation);

        // build chart
        try {
            if (ctype.equals("XYLineChart")) {
                chart = ChartFactory.createXYLineChart(ctitle, xaxis, yaxis, xySeriesCollection, plotOrientation, legend, tooltip,
                        urls);
            } else if (ctype.equals("XYAreaChart")) {
                chart = ChartFactory.createXYAreaChart(ctitle, xaxis, yaxis, xySeriesCollection, plotOrientation, legend, tooltip,
                        urls);
            } else {
                System.err.println("chart error: Wrong Chart Type: '" + ctype
                        + "'! XYDataSet supports 'XYLineChart' and 'XYAreaChart'");
            }
        } catch (Exception e) {
            System.err.println("chart error: chart creation failed");
            Assert.debug(e);
        }

        // domain axis with integer ticks and no upper margin
        NumberAxis axis = new NumberAxis(xaxis);
        // Integer tick units keep the x axis from labelling fractional steps such as 0.5.
        axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        axis.setUpperMargin(0.0);

        try {
            // If ctype was not recognized, chart is null and this step is skipped silently.
            // Replacing the domain axis drops the one ChartFactory created.
            XYPlot plot = (XYPlot) chart.getPlot();

            plot.setForegroundAlpha(1.0f);
            plot.setDomainGridlinePaint(Color.white);
            plot.setDomainAxis(axis);

        } catch (Exception e) {
        }

        return chart;
    }

    /**
     * Build a JFreeChart from DOM
     * 
     * @param inode DOM containing chart informations
     * @return JFreeChart
     * @throws Exception
     */
    public static JFreeChart buildChart(Element inode) throws Exception {

        // Missing or unreadable properties stay null or false. Only the dataset element decides
        // whether a chart is built at all.
        HashMap inmap = getChartInfos(inode);
        JFreeChart renderchart = null;
        // chart properties
        String type = null;
        String caption = null;
        String xaxis = null;
        String yaxis = null;
        String orientation = null;
        // graph properties
        boolean tooltip = false;
        boolean chartlegend = false;
        boolean urls = false;

        try {
            type = inmap.get("type").toString();
        } catch (Exception e) {
        }
        try {
            caption = inmap.get("caption").toString();
        } catch (Exception e) {
        }
        try {
            xaxis = inmap.get("xaxis").toString();
        } catch (Exception e) {
        }
        try {
            yaxis = inmap.get("yaxis").toString();
        } catch (Exception e) {
        }
        try {
            orientation = inmap.get("orientation").toString();
        } catch (Exception e) {
        }
        // All three flags share one try, so if "tooltips" is missing, the null unboxing throws and
        // "legend" and "url" also stay false even when they are present. Keep the lookups in this
        // order or split them.
        try {
            tooltip = ((Boolean) inmap.get("tooltips")).booleanValue();
            chartlegend = ((Boolean) inmap.get("legend")).booleanValue();
            urls = ((Boolean) inmap.get("url")).booleanValue();
        } catch (Exception e) {
        }

        // create chart out of given xml
        String datasetType = getDatasetType(inode);

        try {
            // A null datasetType, an unknown type or a null chart all end in the catch below,
            // which reports the cause. This method then returns null instead of throwing.
            if (datasetType.equals("CategoryDataset")) {
                renderchart = createChartWithCategoryDS(inode, type, caption, xaxis, yaxis, orientation, chartlegend,
                        tooltip, urls);
                // RectangleInsets takes top, left, bottom, right, so this adds 10 units of padding
                // on the right only. Pie charts get no padding.
                renderchart.setPadding(new RectangleInsets(0, 0, 0, 10));
            } else if (datasetType.equals("PieDataset")) {
                renderchart = createChartWithPieDS(inode, type, caption, chartlegend, tooltip, urls);
            } else if (datasetType.equals("XYDataset")) {
                renderchart = createChartWithXYDS(inode, type, caption, xaxis, yaxis, orientation, chartlegend, tooltip,
                        urls);
                renderchart.setPadding(new RectangleInsets(0, 0, 0, 10));
            } else
                System.err.println("chart error: No chart build because of wrong dataset type '" + datasetType
                        + "'! Use 'CategoryDataset', 'PieDataset' or 'XYDataset'");
        } catch (Exception e) {
            System.err.println("chart error: chart build failed");
            Assert.debug(e);
        }

        return renderchart;
    }

    /**
     * writes JPEG chart given by a DOM
     * 
     * @param inode DOM containing chart informations
     * @param imageFile choosen file
     * @throws Exception
     */
    public static void writeChartAsJPG(Element inode, File imageFile) throws Exception {

        JFreeChart chart = buildChart(inode);

        HashMap dmap = getChartDimensions(inode);
        Integer width = (Integer) dmap.get("width");
        Integer height = (Integer) dmap.get("height");
        // create image
        try {

            ChartRenderingInfo info = new ChartRenderingInfo();

            // A null chart from buildChart, or a missing width or height, makes this call fail.
            // The failure is reported by the catch below instead of being thrown.
            ChartUtilities.saveChartAsJPEG(imageFile, chart, width.intValue(), height.intValue(), info);

            // The writer wraps System.out and is only flushed, never closed, because closing it
            // would close System.out for the whole process.
            PrintWriter writer = new PrintWriter(System.out);
            // print HTML image map to stdout
            ChartUtilities.writeImageMap(writer, "FreeSpace", info, true);
            writer.flush();

        } catch (Exception e) {
            System.err.println("chart error: Failed to write chart!");
            Assert.debug(e);
        }
    }

    /**
     * writes PNG chart given by a DOM
     * 
     * @param inode DOM containing chart informations
     * @param imageFile choosen file
     * @throws Exception
     */
    public static void writeChartAsPNG(Element inode, File imageFile) throws Exception {

        JFreeChart chart = buildChart(inode);

        HashMap dmap = getChartDimensions(inode);
        Integer width = (Integer) dmap.get("width");
        Integer height = (Integer) dmap.get("height");
        // create image
        try {

            ChartRenderingInfo info = new ChartRenderingInfo();

            // As with the JPEG writer, a null chart or missing dimensions surface here and are
            // reported, not thrown.
            ChartUtilities.saveChartAsPNG(imageFile, chart, width.intValue(), height.intValue(), info);

            // The writer wraps System.out and is only flushed, never closed, because closing it
            // would close System.out.
            PrintWriter writer = new PrintWriter(System.out);
            // print HTML image map to stdout
            ChartUtilities.writeImageMap(writer, "FreeSpace", info, true);
            writer.flush();

        } catch (Exception e) {
            System.err.println("chart error: Failed to write chart!");
            Assert.debug(e);
        }
    }
}
