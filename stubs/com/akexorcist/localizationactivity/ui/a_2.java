// Stand-in for the localization library's LocalizationActivity under its shrunk-build name.
package com.akexorcist.localizationactivity.ui;

public abstract class a_2 extends LocalizationActivity {
}
