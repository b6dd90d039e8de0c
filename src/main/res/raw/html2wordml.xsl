<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the (X)HTML export document into word/document.xml of a .docx (WordprocessingML).
  Elements are matched by local name, so the input may or may not use the XHTML namespace.
  Headings, paragraphs, block quotes, lists (as indented paragraphs with a bullet or number),
  preformatted code, bold, italic, strikethrough, inline code, line breaks and links (as HYPERLINK
  fields, which need no relationship entry) are kept; any other element passes its content on.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">

    <xsl:output method="xml" encoding="UTF-8" standalone="yes" indent="no"/>

    <xsl:template match="/">
        <w:document>
            <w:body>
                <xsl:apply-templates select="//*[local-name()='body']/node()" mode="block"/>
            </w:body>
        </w:document>
    </xsl:template>

    <!-- Block level -->

    <xsl:template match="*[local-name()='h1' or local-name()='h2' or local-name()='h3'
                          or local-name()='h4' or local-name()='h5' or local-name()='h6']" mode="block">
        <xsl:variable name="level" select="substring(local-name(), 2, 1)"/>
        <w:p>
            <w:pPr>
                <w:pStyle w:val="Heading{$level}"/>
                <w:spacing w:before="240" w:after="120"/>
            </w:pPr>
            <xsl:apply-templates select="node()" mode="inline">
                <xsl:with-param name="size" select="36 - 2 * $level"/>
                <xsl:with-param name="bold" select="true()"/>
            </xsl:apply-templates>
        </w:p>
    </xsl:template>

    <xsl:template match="*[local-name()='p']" mode="block">
        <xsl:param name="indent" select="0"/>
        <w:p>
            <xsl:if test="$indent &gt; 0">
                <w:pPr><w:ind w:left="{$indent}"/></w:pPr>
            </xsl:if>
            <xsl:apply-templates select="node()" mode="inline"/>
        </w:p>
    </xsl:template>

    <xsl:template match="*[local-name()='blockquote']" mode="block">
        <xsl:param name="indent" select="0"/>
        <xsl:apply-templates select="node()" mode="block">
            <xsl:with-param name="indent" select="$indent + 720"/>
        </xsl:apply-templates>
    </xsl:template>

    <xsl:template match="*[local-name()='ul' or local-name()='ol']" mode="block">
        <xsl:param name="indent" select="0"/>
        <xsl:apply-templates select="*[local-name()='li']" mode="block">
            <xsl:with-param name="indent" select="$indent + 720"/>
        </xsl:apply-templates>
    </xsl:template>

    <!-- One paragraph per list item: its marker and its text; nested lists follow it. -->
    <xsl:template match="*[local-name()='li']" mode="block">
        <xsl:param name="indent" select="720"/>
        <w:p>
            <w:pPr><w:ind w:left="{$indent}" w:hanging="360"/></w:pPr>
            <w:r>
                <w:t xml:space="preserve"><xsl:choose>
                    <xsl:when test="local-name(..)='ol'"><xsl:value-of select="count(preceding-sibling::*[local-name()='li']) + 1"/>. </xsl:when>
                    <xsl:otherwise>&#8226; </xsl:otherwise>
                </xsl:choose></w:t>
            </w:r>
            <xsl:apply-templates select="node()[not(local-name()='ul' or local-name()='ol')]" mode="inline"/>
        </w:p>
        <xsl:apply-templates select="*[local-name()='ul' or local-name()='ol']" mode="block">
            <xsl:with-param name="indent" select="$indent"/>
        </xsl:apply-templates>
    </xsl:template>

    <xsl:template match="*[local-name()='pre']" mode="block">
        <xsl:param name="indent" select="0"/>
        <w:p>
            <xsl:if test="$indent &gt; 0">
                <w:pPr><w:ind w:left="{$indent}"/></w:pPr>
            </xsl:if>
            <!-- XML keeps the line break that follows <pre>, which HTML drops. -->
            <xsl:call-template name="lines">
                <xsl:with-param name="text" select="substring(string(.), 1 + starts-with(string(.), '&#10;'))"/>
            </xsl:call-template>
        </w:p>
    </xsl:template>

    <xsl:template match="*[local-name()='hr']" mode="block">
        <w:p>
            <w:pPr><w:pBdr><w:bottom w:val="single" w:sz="6" w:space="1" w:color="auto"/></w:pBdr></w:pPr>
        </w:p>
    </xsl:template>

    <xsl:template match="*[local-name()='script' or local-name()='style' or local-name()='head']" mode="block"/>

    <!-- Containers (div, section, table parts ...) pass their children on. -->
    <xsl:template match="*" mode="block">
        <xsl:param name="indent" select="0"/>
        <xsl:choose>
            <xsl:when test="*[local-name()='p' or local-name()='ul' or local-name()='ol' or local-name()='pre'
                              or local-name()='blockquote' or local-name()='div' or local-name()='table'
                              or local-name()='thead' or local-name()='tbody' or local-name()='tr' or local-name()='hr' or starts-with(local-name(), 'h')]">
                <xsl:apply-templates select="node()" mode="block">
                    <xsl:with-param name="indent" select="$indent"/>
                </xsl:apply-templates>
            </xsl:when>
            <xsl:when test="normalize-space(.) != ''">
                <w:p>
                    <xsl:if test="$indent &gt; 0">
                        <w:pPr><w:ind w:left="{$indent}"/></w:pPr>
                    </xsl:if>
                    <xsl:apply-templates select="." mode="inline"/>
                </w:p>
            </xsl:when>
        </xsl:choose>
    </xsl:template>

    <!-- Loose text between blocks becomes its own paragraph. -->
    <xsl:template match="text()" mode="block">
        <xsl:if test="normalize-space(.) != ''">
            <w:p><xsl:apply-templates select="." mode="inline"/></w:p>
        </xsl:if>
    </xsl:template>

    <!-- Inline level -->

    <xsl:template match="*[local-name()='br']" mode="inline">
        <w:r><w:br/></w:r>
    </xsl:template>

    <xsl:template match="*[local-name()='a'][@href]" mode="inline">
        <xsl:param name="size" select="0"/>
        <xsl:param name="bold" select="false()"/>
        <w:fldSimple w:instr="HYPERLINK &quot;{@href}&quot;">
            <xsl:apply-templates select="node()" mode="inline">
                <xsl:with-param name="size" select="$size"/>
                <xsl:with-param name="bold" select="$bold"/>
            </xsl:apply-templates>
        </w:fldSimple>
    </xsl:template>

    <!-- Paragraphs inside list items run on, separated by a line break. -->
    <xsl:template match="*[local-name()='p']" mode="inline">
        <xsl:if test="preceding-sibling::*[local-name()='p']"><w:r><w:br/></w:r></xsl:if>
        <xsl:apply-templates select="node()" mode="inline"/>
    </xsl:template>

    <!-- Table cells of a row are separated by tabs. -->
    <xsl:template match="*[local-name()='td' or local-name()='th']" mode="inline">
        <xsl:if test="preceding-sibling::*[local-name()='td' or local-name()='th']"><w:r><w:tab/></w:r></xsl:if>
        <xsl:apply-templates select="node()" mode="inline"/>
    </xsl:template>

    <xsl:template match="*[local-name()='img']" mode="inline">
        <xsl:if test="@alt != ''">
            <w:r><w:t xml:space="preserve"><xsl:value-of select="@alt"/></w:t></w:r>
        </xsl:if>
    </xsl:template>

    <xsl:template match="*[local-name()='script' or local-name()='style']" mode="inline"/>

    <xsl:template match="*" mode="inline">
        <xsl:param name="size" select="0"/>
        <xsl:param name="bold" select="false()"/>
        <xsl:apply-templates select="node()" mode="inline">
            <xsl:with-param name="size" select="$size"/>
            <xsl:with-param name="bold" select="$bold"/>
        </xsl:apply-templates>
    </xsl:template>

    <!-- A run takes its formatting from the elements around its text. -->
    <xsl:template match="text()" mode="inline">
        <xsl:param name="size" select="0"/>
        <xsl:param name="bold" select="false()"/>
        <!-- Runs of white space (the line breaks JTidy puts before inline tags) become one space; one at
             the start or end of a block is dropped. -->
        <xsl:variable name="t" select="translate(., '&#10;&#13;&#9;', '   ')"/>
        <xsl:variable name="core" select="normalize-space($t)"/>
        <xsl:variable name="inline" select="boolean(parent::*[contains(' a em strong b i u code del s strike sup sub span cite tt kbd abbr ', concat(' ', local-name(), ' '))])"/>
        <xsl:variable name="text">
            <xsl:choose>
                <xsl:when test="$core = ''">
                    <xsl:if test="$inline or (preceding-sibling::node() and following-sibling::node())"><xsl:text> </xsl:text></xsl:if>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:if test="starts-with($t, ' ') and ($inline or preceding-sibling::node())"><xsl:text> </xsl:text></xsl:if>
                    <xsl:value-of select="$core"/>
                    <xsl:if test="substring($t, string-length($t)) = ' ' and ($inline or following-sibling::node()[not(local-name()='ul' or local-name()='ol')])"><xsl:text> </xsl:text></xsl:if>
                </xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:if test="$text != ''">
            <w:r>
                <w:rPr>
                    <xsl:if test="ancestor::*[local-name()='code' or local-name()='tt' or local-name()='kbd']">
                        <w:rFonts w:ascii="Courier New" w:hAnsi="Courier New" w:cs="Courier New"/>
                    </xsl:if>
                    <xsl:if test="$bold or ancestor::*[local-name()='strong' or local-name()='b' or local-name()='th']">
                        <w:b/>
                    </xsl:if>
                    <xsl:if test="ancestor::*[local-name()='em' or local-name()='i' or local-name()='cite']">
                        <w:i/>
                    </xsl:if>
                    <xsl:if test="ancestor::*[local-name()='del' or local-name()='s' or local-name()='strike']">
                        <w:strike/>
                    </xsl:if>
                    <xsl:if test="ancestor::*[local-name()='a'][@href]">
                        <w:color w:val="0563C1"/>
                        <w:u w:val="single"/>
                    </xsl:if>
                    <xsl:if test="$size &gt; 0">
                        <w:sz w:val="{$size}"/>
                    </xsl:if>
                </w:rPr>
                <w:t xml:space="preserve"><xsl:value-of select="$text"/></w:t>
            </w:r>
        </xsl:if>
    </xsl:template>

    <!-- Preformatted text: one run per line, in a monospaced font, lines joined by breaks. -->
    <xsl:template name="lines">
        <xsl:param name="text"/>
        <xsl:variable name="line">
            <xsl:choose>
                <xsl:when test="contains($text, '&#10;')"><xsl:value-of select="substring-before($text, '&#10;')"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <w:r>
            <w:rPr><w:rFonts w:ascii="Courier New" w:hAnsi="Courier New" w:cs="Courier New"/></w:rPr>
            <w:t xml:space="preserve"><xsl:value-of select="$line"/></w:t>
        </w:r>
        <xsl:if test="normalize-space(substring-after($text, '&#10;')) != ''">
            <w:r><w:br/></w:r>
            <xsl:call-template name="lines">
                <xsl:with-param name="text" select="substring-after($text, '&#10;')"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>
</xsl:stylesheet>
