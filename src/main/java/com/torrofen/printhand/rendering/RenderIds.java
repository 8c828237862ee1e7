/*
 * Holds fixed integer identifiers, one for each named option, option choice and yes/no button.
 * They sit as public static final int constants in the nested OptionIds class, and RenderIds has
 * no other members.
 */
package com.torrofen.printhand.rendering;

/**
 * Final, with only a static nested holder inside, so it acts as a namespace. Its implicit public
 * constructor is never needed to reach the constants.
 */
public final class RenderIds {
	/**
	 * Static final ints with constant initializers are inlined by the Java compiler into the
	 * classes that read them. A changed value therefore reaches those classes only after they are
	 * recompiled.
	 */
	public static final class OptionIds {
		/**
		 * button_no and button_yes lie outside the run of option values, apart from each other and
		 * below it.
		 */
		public static final int button_no = 2131230901;
		public static final int button_yes = 2131230944;
		/**
		 * From option_align through option_show_printable_area_margins_yes, the values run without
		 * gaps, 36 in all, in the alphabetical order of the names. Adding or renaming an entry
		 * renumbers nothing else; each value is set by hand.
		 */
		public static final int option_align = 2131231680;
		public static final int option_align_centered = 2131231681;
		public static final int option_align_topleft = 2131231682;
		public static final int option_color = 2131231683;
		public static final int option_color_color = 2131231684;
		public static final int option_color_grayscale = 2131231685;
		public static final int option_columns = 2131231686;
		public static final int option_font_size = 2131231687;
		public static final int option_font_size_large = 2131231688;
		public static final int option_font_size_normal = 2131231689;
		public static final int option_font_size_small = 2131231690;
		public static final int option_page_margins = 2131231691;
		public static final int option_page_margins_no = 2131231692;
		public static final int option_page_order = 2131231693;
		public static final int option_page_order_horizontal = 2131231694;
		public static final int option_page_order_vertical = 2131231695;
		public static final int option_page_orientation = 2131231696;
		public static final int option_page_orientation_auto = 2131231697;
		public static final int option_page_orientation_landscape = 2131231698;
		public static final int option_page_orientation_portrait = 2131231699;
		public static final int option_pages_per_sheet = 2131231700;
		public static final int option_pages_per_sheet_1 = 2131231701;
		public static final int option_pages_per_sheet_2 = 2131231702;
		public static final int option_picture_size = 2131231703;
		public static final int option_picture_size_fit = 2131231704;
		public static final int option_picture_size_original = 2131231705;
		public static final int option_printable_area = 2131231706;
		public static final int option_printable_area_fit_to_paper_size = 2131231707;
		public static final int option_printable_area_fit_to_printable_area = 2131231708;
		public static final int option_printable_area_original_size = 2131231709;
		public static final int option_scale = 2131231710;
		public static final int option_scale_inside = 2131231711;
		public static final int option_scale_outside = 2131231712;
		public static final int option_show_printable_area_margins = 2131231713;
		public static final int option_show_printable_area_margins_no = 2131231714;
		public static final int option_show_printable_area_margins_yes = 2131231715;
	}
}
