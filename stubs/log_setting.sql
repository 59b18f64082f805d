-- Sample configuration for the local stand-in ODPS project in stubs/warehouse.
DELETE FROM `log_setting`;
INSERT INTO `log_setting` (`id`, `type`, `key_name`) VALUES
	(1, 'click', 'page'),
	(2, 'body_3', 'title'),
	(3, 'click', 'Platform'),
	(4, 'header', 'ver'),
	(5, 'click', 'btn');
