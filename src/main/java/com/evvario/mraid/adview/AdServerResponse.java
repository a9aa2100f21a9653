/*
 * Plain holder types for a parsed ad server reply: a top-level record with the ad, status, type
 * and an AdConfig, which nests an AdSize and an AdCloseType. Each has getters and setters only.
 */
package com.evvario.mraid.adview;

public class AdServerResponse {

	/**
	 * A non-static inner class, so every instance needs an enclosing AdServerResponse; the same
	 * holds for AdCloseType and AdConfig.
	 */
	public class AdSize {
		Float width;
		Float height;
		Float scale;

		public Float getScale() {
			return scale;
		}

		public void setScale(Float scale) {
			this.scale = scale;
		}

		public Float getWidth() {
			return width;
		}

		public Float getHeight() {
			return height;
		}

		public void setWidth(Float width) {
			this.width = width;
		}

		public void setHeight(Float height) {
			this.height = height;
		}

	}

	public class AdCloseType {
		String type;
		Float delay;

		public String getType() {
			return type;
		}

		public Float getDelay() {
			return delay;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setDelay(Float delay) {
			this.delay = delay;
		}

	}

	public class AdConfig {
		String position;
		String alignment;
		AdSize size;
		AdCloseType close;

		public String getPosition() {
			return position;
		}

		public String getAlignment() {
			return alignment;
		}

		public AdSize getSize() {
			return size;
		}

		public AdCloseType getClose() {
			return close;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public void setAlignment(String alignment) {
			this.alignment = alignment;
		}

		public void setSize(AdSize size) {
			this.size = size;
		}

		public void setClose(AdCloseType close) {
			this.close = close;
		}
	}

	/**
	 * Static, unlike the three config classes, yet its config field holds an inner-class instance,
	 * so building one still needs an AdServerResponse to create the AdConfig.
	 */
	static class JSONResponseAdServer {
		String ad;
		String status;
		String type;
		AdConfig config;

		public String getAd() {
			return ad;
		}

		public String getStatus() {
			return status;
		}

		public String getType() {
			return type;
		}

		public AdConfig getConfig() {
			return config;
		}

		public void setAd(String ad) {
			this.ad = ad;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setConfig(AdConfig config) {
			this.config = config;
		}
	}

}
