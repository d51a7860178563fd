<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="panelId"/>
	<xsl:param name="wide"/>
	<xsl:param name="heading"/>
	<xsl:template match="/config">
		<div class="cpTabs">
			<xsl:if test="$wide"><xsl:attribute name="class">cpTabs wide</xsl:attribute></xsl:if>
			<ul>
				<xsl:for-each select="panel">
					<li>
						<xsl:if test="id = $panelId"><xsl:attribute name="class">selected</xsl:attribute></xsl:if>
						<xsl:value-of select="title"/>
					</li>
				</xsl:for-each>
			</ul>
			<h1><xsl:value-of select="$heading/view/title"/></h1>
			<h2><xsl:value-of select="$heading/view/subtitle"/></h2>
			<xsl:for-each select="$heading/view/icon"><img src="{.}"/></xsl:for-each>
		</div>
	</xsl:template>
</xsl:stylesheet>
