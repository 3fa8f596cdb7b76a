/*
 * Ten integer thumbnail size constants grouped for shared use; no logic reads or checks them here.
 */
package com.norvonex.jira.attachcategory.scheme;

public interface ImageThumbnailSizes {
    int SIZE_1 = 5035;
    int SIZE_2 = 50;
    int SIZE_3 = 7555;
    int SIZE_4 = 75;
    int SIZE_5 = 100070;
    int SIZE_6 = 100;
    int SIZE_7 = 150110;
    int SIZE_8 = 150;
    int SIZE_9 = 200145;
    int SIZE_10 = 200;
}
