/*
 * Lists ten command kinds, such as headers, paragraphs, images and new lines.
 */
package com.sylanix.apps.tamil.bd

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}
