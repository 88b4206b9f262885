/*
 * Draws force data either as a polar trace for the POWERGRINDER device type or as a live
 * left/right line plot for the other types. The constructor builds the dataset and chart once, and
 * the device type fixes which series are in the chart: POWERGRINDER gets three circle series for a
 * radial scale and a forces list, while the other types get right-side series. Callers feed single
 * samples through drawDataSample or whole force cycles through drawDatasetPg. Both write into the
 * shared series and axis fields. The height/width ratio from setDimensions sets axis ranges so
 * circles stay round.
 */
package com.garlabex.chartview;

import android.content.Context;
import android.graphics.Color;

import com.garlabex.dashboard.WebaContext;

import java.util.ArrayList;

import org.zendelio.chart.AFreeChart;
import org.zendelio.chart.ChartFactory;
import org.zendelio.chart.annotations.XYTextAnnotation;
import org.zendelio.chart.axis.ValueAxis;
import org.zendelio.chart.plot.DatasetRenderingOrder;
import org.zendelio.chart.plot.PlotOrientation;
import org.zendelio.chart.plot.XYPlot;
import org.zendelio.chart.renderer.xy.XYItemRenderer;
import org.zendelio.data.xy.XYDataset;
import org.zendelio.data.xy.XYSeries;
import org.zendelio.data.xy.XYSeriesCollection;
import org.zendelio.graphics.PaintType;
import org.zendelio.graphics.SolidColor;

public class PolarGraphView extends ChartView {
	
	/**
	 * Live trace and history for each side. On POWERGRINDER the right pair is created but kept out
	 * of the collection, and the three scale series hold the radius 100, 200 and 300 circles.
	 */
	private XYSeries xySerLeft, xySerRight, xySerHistLeft, xySerHistRight, xySerScale100,xySerScale200,xySerScale300;
	private XYSeriesCollection xySerColl;
	/**
	 * These static colours are read in createChart, so changing them affects charts created
	 * afterwards, not this one. History colours use alpha 95 of 255 so they sit translucent behind
	 * the live trace.
	 */
	public static int forceLeftColor = Color.argb(255, 20, 150, 0);//Green
	public static int forceHistLeftColor = Color.argb(95, 20, 150, 0);//Green
	public static int forceRightColor = Color.argb(255, 205, 0, 0);//Red
	public static int forceHistRightColor = Color.argb(95, 205, 0, 0);//Red
	private XYDataset dataset;
	PaintType paintHistLeft,paintHistRight;
	ValueAxis domainAxis, rangeAxis;
	XYPlot plot;
	XYTextAnnotation annotation100 = null,annotation200 = null,annotation300 = null;
	/**
	 * Forces of the previous POWERGRINDER cycle. The list is created only for that type and is
	 * replaced by the context's forces list in each drawDatasetPg call.
	 */
	ArrayList<Double> plotsList = null;
	private double maxX, maxY, histMaxX, histMaxY, minX, minY, histMinX, histMinY;
	private boolean scaleByHistory;
	/**
	 * Only the ratio height/width is used, and the default of 1 by 1 treats the view as square.
	 * angleStep keeps the last cycle's degrees per sample so that cycle can be redrawn as history.
	 */
	double width=1,height=1,angleStep;
	private WebaContext appContext;
	private short deviceType;
	private boolean scaleDrawn = false;
	private double tempMax = 0;
	/**
	 * For OAR, true between a left indicator and the next right indicator, while left samples are
	 * plotted.
	 */
	boolean draw_flag_oar = false;
	double max = 0;
	
	public PolarGraphView(Context context, short devType) {
		super(context);
		appContext = (WebaContext)context.getApplicationContext();	
		deviceType = devType;
		AFreeChart chart = this.createChart(devType);		
		if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
			plotsList = new ArrayList<Double>();
		}
		this.setChart(chart);
	}
	
	public void initGraph(short devType){
		switch(devType){
			case WebaContext.DEVICE_TYPE_OAR:
				 // scaleDrawn is set only by drawScale, so clearScale runs only after circles
				 // were drawn.
				 if(scaleDrawn){
					clearScale();
				 }					
				break;
			case WebaContext.DEVICE_TYPE_KAYAK:
				 if(scaleDrawn){
						clearScale();
					 }					
				break;
			case WebaContext.DEVICE_TYPE_SWIM:
				 if(scaleDrawn){
						clearScale();
					 }					
				break;
			case WebaContext.DEVICE_TYPE_ROWER:
				 if(scaleDrawn){
						clearScale();
					 }					
				break;
			case WebaContext.DEVICE_TYPE_CANOE:
				 if(scaleDrawn){
						clearScale();
					 }					
				break;
			case WebaContext.DEVICE_TYPE_POWERGRINDER:
				if(appContext.drawPolar()){
					drawScale();
				}			
				break;
		} //switch
	}//initGraph
	
	  /* define your dataset */
	private XYSeriesCollection createDataset(short devType){
	    // The false/true flags keep points in the order they are added and allow repeated x
	    // values, which the polar traces and closed circles rely on.
	    xySerLeft = new XYSeries("xySerLeft",false, true);
	    xySerHistLeft = new XYSeries("xySerHistLeft", false, true);
	    xySerRight = new XYSeries("xySerRight",false, true);  
	    xySerHistRight = new XYSeries("xySerHistRight",false, true);
	    // Live traces keep a few recent points while history keeps up to 350. POWERGRINDER's live
	    // trace also takes up to 350 points.
	    if(devType == WebaContext.DEVICE_TYPE_KAYAK || devType == WebaContext.DEVICE_TYPE_ROWER || devType == WebaContext.DEVICE_TYPE_SWIM){
	    	xySerLeft.setMaximumItemCount(3);
	    	xySerHistLeft.setMaximumItemCount(350);
	    	xySerRight.setMaximumItemCount(3);
	    	xySerHistRight.setMaximumItemCount(350);
	    }else{
	    	if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
	    	xySerLeft.setMaximumItemCount(350);
	    	xySerHistLeft.setMaximumItemCount(350);
	    	xySerRight.setMaximumItemCount(1);
	    	xySerHistRight.setMaximumItemCount(1);
	    	}else{
	    		/* lower count of series points for PG test type */
	    		xySerLeft.setMaximumItemCount(3);
		    	xySerHistLeft.setMaximumItemCount(350);
		    	xySerRight.setMaximumItemCount(1);
		    	xySerHistRight.setMaximumItemCount(1);
	    	}
	    }

	    // Series order sets the renderer indices. For other types: 0 left, 1 left history, 2
	    // right, 3 right history. For POWERGRINDER: 0 left, 1 left history, then 2 to 4 the scale
	    // circles.
	    xySerColl = new XYSeriesCollection();
	    xySerColl.addSeries(xySerLeft);
	    xySerColl.addSeries(xySerHistLeft);
	    if(devType != WebaContext.DEVICE_TYPE_POWERGRINDER){
	    	xySerColl.addSeries(xySerRight);
	    	xySerColl.addSeries(xySerHistRight);
	    }
	    
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
		    xySerScale100 = new XYSeries("xySerScale", false, true);
		    xySerScale200 = new XYSeries("xySerScale", false, true);
		    xySerScale300 = new XYSeries("xySerScale", false, true);
		    xySerColl.addSeries(xySerScale100);
		    xySerColl.addSeries(xySerScale200);
		    xySerColl.addSeries(xySerScale300);
	    }
	    
	    return xySerColl;
	  }	  
	  
	  /* define your chart */
	  private AFreeChart createChart(short devType) {
	    dataset = createDataset(devType);
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
	    	// Each label sits 10 units right of its circle's radius on the x axis, 10 units above
	    	// it.
	    	annotation100 = new XYTextAnnotation("100", 110, 10);
	    	annotation200 = new XYTextAnnotation("200", 210, 10);
	    	annotation300 = new XYTextAnnotation("300", 310, 10);
	    }
	    
	    AFreeChart chart = ChartFactory.createXYLineChart(null, null,  null, null, PlotOrientation.VERTICAL, false, true, false);
	    chart.setBackgroundPaintType(new SolidColor(0));
	    plot = (XYPlot) chart.getPlot();	    
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
	    	plot.addAnnotation(annotation100);
	    	plot.addAnnotation(annotation200);
	    	plot.addAnnotation(annotation300);
	    }

	    plot.setDataset(0, dataset);
	    plot.setBackgroundPaintType(new SolidColor(0));

	    
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){	    	    	
	    	plot.setDomainZeroBaselineVisible(true);
	    	plot.setRangeZeroBaselineVisible(true);
	    	plot.setRangeGridlinesVisible(false);
	    	plot.setDomainGridlinesVisible(false);
	    	plot.setRangeCrosshairVisible(false);
	     }else{	    	 
	    	 plot.setDomainZeroBaselineVisible(false);
	 	     plot.setRangeZeroBaselineVisible(false);
		     plot.setRangeGridlinesVisible(false);
		     plot.setDomainGridlinesVisible(false);
		     plot.setRangeCrosshairVisible(false); 
	     }
	    
	    domainAxis = plot.getDomainAxis();
	    rangeAxis = plot.getRangeAxis();
	    domainAxis.setAxisLineVisible(false);
	    rangeAxis.setAxisLineVisible(false);
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
	    	domainAxis.setAxisLineVisible(false);
		    rangeAxis.setAxisLineVisible(false);
	    }
	    domainAxis.setVisible(false);
	    rangeAxis.setVisible(false);
	    
	    if(devType == WebaContext.DEVICE_TYPE_POWERGRINDER){
	
	    	PaintType paintGraph = new SolidColor(Color.BLUE);
	    	PaintType paintScale = new SolidColor(Color.GRAY);
	    	
	    	XYItemRenderer r = plot.getRenderer();
		    // Series 1, the history, gets no paint here; drawDatasetPg sets the colours of series
		    // 0 and 1 from the rotation direction.
		    r.setSeriesPaintType(0, paintGraph);
		    r.setSeriesPaintType(2, paintScale);
		    r.setSeriesPaintType(3, paintScale);
		    r.setSeriesPaintType(4, paintScale);
		    r.setSeriesStroke(0, 6.0f);
		    r.setSeriesStroke(2, 1.0f);
		    r.setSeriesStroke(3, 1.0f);
		    r.setSeriesStroke(4, 1.0f);
		    plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
	    }else{
	    PaintType paintForceGraphLeft = new SolidColor(forceLeftColor); // solid green
	    paintHistLeft = new SolidColor(forceHistLeftColor);  // transparent green
	    PaintType paintForceGraphRight = new SolidColor(forceRightColor); // solid red
	    paintHistRight = new SolidColor(forceHistRightColor);  // transparent red

	    XYItemRenderer r = plot.getRenderer();
	    r.setSeriesPaintType(0, paintForceGraphLeft);
	    r.setSeriesPaintType(1, paintHistLeft);
	    r.setSeriesPaintType(2, paintForceGraphRight);
	    r.setSeriesPaintType(3, paintHistRight);
	    r.setSeriesStroke(0, 8.0f);
	    r.setSeriesStroke(1, 6.0f);
	    r.setSeriesStroke(2, 8.0f);
	    r.setSeriesStroke(3, 6.0f);
	    // Starting ranges for the line plot; scaleGraph replaces them when an indicator arrives.
	    rangeAxis.setRangeWithMargins( -50, 200); //set y axis range 
	    domainAxis.setRangeWithMargins(-10, 100); //set x axis range
	    plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
	    }

		return chart;
	}// end of chart
	
	
	  /**
	   * Adds 60 points per circle at 6 degree steps, offset by 90 degrees so degree 0 is at the
	   * top. Degree 0 gives (0, 100) and degree 90 gives (-100, 0), so points run
	   * counter-clockwise. The outer circles reuse each point times 2 and 3. Points are appended,
	   * so clearScale must run before a redraw, and callers check scaleDrawn for that.
	   */
	  public int drawScale() {

		    scaleDrawn = true;

		    for (int degree = 0; degree < 360; degree += 6) {
		        double x = 100f * Math.cos(Math.toRadians(degree) + Math.PI / 2);
		        double y = 100f * Math.sin(Math.toRadians(degree) + Math.PI / 2);
		        xySerScale100.add( x, y);
		        xySerScale200.add( 2*x, 2*y);
		        xySerScale300.add( 3*x, 3*y);
		    
		    }//for
		    
		    /* close the circles */
		    int degree = 0;
	        double x = 100f * Math.cos(Math.toRadians(degree) + Math.PI / 2);
	        double y = 100f * Math.sin(Math.toRadians(degree) + Math.PI / 2);
	        xySerScale100.add( x, y);
	        xySerScale200.add( 2*x, 2*y);
	        xySerScale300.add( 3*x, 3*y);
		    
	        rangeAxis.setRangeWithMargins(-300, 300);//set y axis range
			// Dividing by height/width gives both axes equal units per pixel. With 1080 by 1920
			// the x range is about ±169 for a y range of ±300.
			domainAxis.setRangeWithMargins(-300/ (height/width), 300/ (height/width) );//set x axis range	
		 
		    return 0;
		  }//drawScale

		  
		  public void clearScale() {
			  xySerScale100.clear();
			  xySerScale200.clear();
			  xySerScale300.clear();
			  scaleDrawn = false;
		  }

	
	/**
	 * Draws one POWERGRINDER force cycle and moves the previous cycle into history. forward picks
	 * green or red. refresh true keeps the current colours and axis ranges and only redraws
	 * points. With drawPolar on, samples are spread around the circle; otherwise they are drawn as
	 * force against sample index.
	 */
	public int drawDatasetPg(boolean forward, boolean refresh) {
		PaintType paintScale;
		/* define colors and opacity for forward, backward rotations*/
		if(forward){
			paintScale = new SolidColor(Color.GREEN); //forward
			paintHistLeft = new SolidColor(Color.argb(100, 0, 255, 0));
		}else{
			paintScale = new SolidColor(Color.RED); //backward		
			paintHistLeft = new SolidColor(Color.argb(100, 255, 0, 0));
		}		
	    XYItemRenderer r = plot.getRenderer();
	    if(!refresh){
	    	r.setSeriesPaintType(0, paintScale);
	    	r.setSeriesPaintType(1, paintHistLeft);
	    }
	    if(appContext.drawPolar()){    	

	    	if(!scaleDrawn){
	    		drawScale();
	    	}
		    // The previous cycle is plotted with the old angleStep before it is recomputed below,
		    // so history keeps the angles it was drawn with. Polar history is not cleared here and
		    // grows up to its 350-point cap.
		    if(plotsList.size() >0){
		    	scaleByHistory = true;
				for(int i=0; i<plotsList.size(); i++){		
					//Get angle data to convert X,Y for polar plot
					double x = plotsList.get(i).floatValue() * Math.cos(Math.toRadians(angleStep*i) + Math.PI / 2);
					double y = plotsList.get(i).floatValue() * Math.sin(Math.toRadians(angleStep*i) + Math.PI / 2);	
					xySerHistLeft.add(x, y);
				}
			} else 
				scaleByHistory = false;
		    // Forward uses negative angles, so with the 90 degree offset the points go clockwise
		    // from the top. For example, 4 samples give steps of -90 degrees, which places sample
		    // 1 at (force, 0) on the right.
		    short side = (short) (forward ? -1 : 1);

			plotsList = appContext.getForcesList();		
			xySerLeft.clear();
			angleStep = side*360.0 / plotsList.size();
			for(int i=0; i<plotsList.size(); i++){		
				//Get angle data to convert X,Y for polar plot
				double x = plotsList.get(i).floatValue() * Math.cos(Math.toRadians(angleStep*i) + Math.PI / 2);
				double y = plotsList.get(i).floatValue() * Math.sin(Math.toRadians(angleStep*i) + Math.PI / 2);
							
				xySerLeft.add(x, y);
			}
			
			// These locals shadow the fields of the same names, so the bounds that scaleGraph
			// keeps are left unchanged.
			double maxX = xySerLeft.getMaxX();
			double maxY = xySerLeft.getMaxY();
			double minX = xySerLeft.getMinX();
			double minY = xySerLeft.getMinY();
			/* get max,min by Y from line and histLine*/
			if(scaleByHistory){
				maxX = Math.max(xySerHistLeft.getMaxX(), xySerLeft.getMaxX());
				maxY = Math.max(xySerHistLeft.getMaxY(), xySerLeft.getMaxY());
				minX = Math.min(xySerHistLeft.getMinX(), xySerLeft.getMinX());
				minY = Math.min(xySerHistLeft.getMinY(), xySerLeft.getMinY());
			}// if
			
			/* Find maximum for vector requires absolute values*/
			maxX = Math.max(Math.abs(maxX), Math.abs(minX));		
			maxY = Math.max(Math.abs(maxY), Math.abs(minY));	
			
			if(maxX != 0 && width != 0 && !refresh){
				// Picks the axis that limits the fit, for example with a 1000 by 2000 view. maxX
				// 100 and maxY 300 give 3 > 2, so y spans ±300 and x ±150. maxX 200 and maxY 300
				// give 1.5, so x spans ±200 and y ±400.
				if( maxY/maxX > height/width){
					rangeAxis.setRangeWithMargins(-maxY, maxY );//set y axis range	
					domainAxis.setRangeWithMargins(-maxY/ (height/width), maxY/ (height/width) );//set x axis range	
				}else{
					domainAxis.setRangeWithMargins(-maxX, maxX );//set x axis range
					rangeAxis.setRangeWithMargins(-maxX* (height/width), maxX* (height/width) );//set y axis range	
				}
			}
			
		} else {
			//Clear radial scale
			this.clearScale();
			/* get data series and values */
			xySerHistLeft.clear();
			if(plotsList.size() >0){
				scaleByHistory = true;
				double y, x;		
				for(int i=0; i<plotsList.size(); i++){		
					//Get data
					y = plotsList.get(i).floatValue();
					x = i;
					xySerHistLeft.add(x, y);
				}
			} else 
				scaleByHistory = false;
			
			plotsList = appContext.getForcesList();		
			xySerLeft.clear();
			double y, x;
			
			for(int i=0; i<plotsList.size(); i++){		
				//Get data
				y = plotsList.get(i).floatValue();
				x = i;
				xySerLeft.add(x, y);
			}
			double maxX = xySerLeft.getMaxX();
			double maxY = xySerLeft.getMaxY();
			double minX = xySerLeft.getMinX();
			double minY = xySerLeft.getMinY();
			/* find maximum y path */
			if(scaleByHistory){
				maxX = Math.max(xySerHistLeft.getMaxX(), xySerLeft.getMaxX());
				maxY = Math.max(xySerHistLeft.getMaxY(), xySerLeft.getMaxY());
				minX = Math.min(xySerHistLeft.getMinX(), xySerLeft.getMinX());
				minY = Math.min(xySerHistLeft.getMinY(), xySerLeft.getMinY());
			}// if
			
			/* Find maximum for vector requires absolute values*/
			maxX = Math.max(Math.abs(maxX), Math.abs(minX));		
			maxY = Math.max(Math.abs(maxY), Math.abs(minY));	
			// maxX here is the largest sample index, so a one-sample cycle gives 0 and skips
			// rescaling.
			if(maxX != 0 && width != 0 && !refresh){
				rangeAxis.setRangeWithMargins(0, maxY );//set y axis range	
				domainAxis.setRangeWithMargins(0, plotsList.size());
			}
			
		}
		domainAxis.setAxisLineVisible(false);
	    rangeAxis.setAxisLineVisible(false);
		return 0;		
	}//drawDatasetPg
	
	
		/**
		 * Adds one sample per side to the live and history series. The small live cap makes a
		 * short moving segment while history keeps the path. For OAR only the left side is used,
		 * and while draw_flag_oar is false a (0, 0) point is added instead of the sample.
		 */
		public int drawDataSample(double forceDataLeft, double forceDataRight, 
				  double numLeftInd, double numRightInd, boolean clearIndicatorL, boolean clearIndicatorR){

			if(deviceType != WebaContext.DEVICE_TYPE_OAR){
				xySerHistLeft.add(numLeftInd, forceDataLeft);
				xySerLeft.add(numLeftInd, forceDataLeft);
				xySerHistRight.add(numRightInd, forceDataRight);
				xySerRight.add(numRightInd, forceDataRight);
			}else{
				if(draw_flag_oar){
					xySerHistLeft.add(numLeftInd, forceDataLeft);
					xySerLeft.add(numLeftInd, forceDataLeft);
				}else{
					xySerHistLeft.add(0, 0);
					xySerLeft.add(0, 0);
				}
			}
			// An indicator clears that side's live segment and refits the axes to history. For OAR
			// the left indicator starts plotting and the right one stops it, so if both arrive in
			// one call plotting ends off.
			if(clearIndicatorL){
				xySerLeft.clear();
				//Set range for next recovery
				this.scaleGraph();
				draw_flag_oar = true;
			}

			if(clearIndicatorR){
				xySerRight.clear();
				this.scaleGraph();
				draw_flag_oar = false;
			}
			return 0;
		}//drawDataSample
		
		/**
		 * Fits the axes to history, keeping y up to at least 200, with 20 added above and 10 to
		 * the right. For example, a history maximum of 150 gives a y range from the minimum up to
		 * 220.
		 */
		private void scaleGraph(){

			if(deviceType == WebaContext.DEVICE_TYPE_KAYAK || deviceType == WebaContext.DEVICE_TYPE_ROWER  
					|| deviceType == WebaContext.DEVICE_TYPE_SWIM || deviceType == WebaContext.DEVICE_TYPE_POWERGRINDER){
				minX = Math.min(xySerHistLeft.getMinX(), xySerHistRight.getMinX());
				minY = Math.min(xySerHistLeft.getMinY(), xySerHistRight.getMinY());
				maxX = Math.max(xySerHistLeft.getMaxX(), xySerHistRight.getMaxX());
				maxY = Math.max(xySerHistLeft.getMaxY(), xySerHistRight.getMaxY());
			}else{
				minX  = xySerHistLeft.getMinX();
				minY = xySerHistLeft.getMinY();
				maxX = xySerHistLeft.getMaxX();
				maxY = xySerHistLeft.getMaxY();
			}
			/* keep the y axis at least up to 200 */
			if(maxY < 200){
				maxY = 200;		
			}
			/* set graph scale Y, X use values + small margins */
			rangeAxis.setRange(minY, maxY+20 );//set y axis range
			domainAxis.setRange(minX, maxX+10 );//set x axis range		
		}

		public void clearPgGraph() {
			/* Clear current line, history and stored forces */
			xySerLeft.clear();
			xySerHistLeft.clear();
			plotsList.clear();
		}

		public void clearSer() {
			xySerLeft.clear();
		}
		
		public void clearAll() {
			
			xySerLeft.clear();
			xySerRight.clear();
			xySerHistLeft.clear();
			xySerHistRight.clear();
			plotsList.clear();
			xySerScale100.clear();
			xySerScale200.clear();
			xySerScale300.clear();
			scaleDrawn = false;
			// Baselines and gridlines are reset and the circle labels removed; createChart is
			// where the labels are added.
			plot.setDomainZeroBaselineVisible(false);
			plot.setRangeZeroBaselineVisible(false);
			plot.setRangeGridlinesVisible(false);
			plot.setDomainGridlinesVisible(false);
			plot.setRangeCrosshairVisible(false); 
			plot.removeAnnotation(annotation100);
			plot.removeAnnotation(annotation200);	    		    	
			plot.removeAnnotation(annotation300);			
		}

		@Override
		protected void onAttachedToWindow(){

			super.onAttachedToWindow();
			appContext.setDevice();			
		}
		
		/**
		 * A zero width stops drawDatasetPg from rescaling its axes.
		 */
		public void setDimensions(int w,int h){
			width = w;		
			height = h;
		}
}//PolarGraphView
