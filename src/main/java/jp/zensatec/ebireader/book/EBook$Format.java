package jp.zensatec.ebireader.book;
